package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GartavioApplicationTest {
  @Test public void obbSettingsComeFromTheAssetProperties() {
    GartavioApplication app = (GartavioApplication) RuntimeEnvironment.getApplication();
    assertEquals(53, app.obbVersion());
    assertEquals(156067376L, app.obbSize());
    assertFalse(app.canShare());
    assertEquals("main.53.com.gartavio.sorcery1.obb",
        Obb.filename(Robolectric.buildActivity(GartavioActivity.class).get()));
  }
}
