/*
 * Checks two things the application object provides: a link that started the boot screen is kept
 * until the engine takes it, once, and the expansion-file settings read from the app's properties.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GartavioApplicationTest {
  @Test public void bootStashesTheIntentUriForTheEngineToTakeOnce() {
    GartavioApplication app = (GartavioApplication) RuntimeEnvironment.getApplication();
    Uri link = Uri.parse("sorcery1://chapter/2");
    Robolectric.buildActivity(com.gartavio.sorcery1.BootActivity.class, new Intent(Intent.ACTION_VIEW, link)).create().start();
    // A second boot without a data URI must not overwrite the stashed link.
    Robolectric.buildActivity(com.gartavio.sorcery1.BootActivity.class).create().start();
    assertEquals(link, app.maybeTakeUri());
    assertNull(app.maybeTakeUri());
  }

  @Test public void obbSettingsComeFromTheAssetProperties() {
    GartavioApplication app = (GartavioApplication) RuntimeEnvironment.getApplication();
    assertEquals(53, app.obbVersion());
    // 156067376 is the same size BootActivityTest treats as a complete OBB, and the filename joins
    // the version and the package.
    assertEquals(156067376L, app.obbSize());
    assertFalse(app.canShare());
    assertEquals("main.53.com.gartavio.sorcery1.obb",
        Obb.filename(Robolectric.buildActivity(GartavioActivity.class).get()));
  }
}
