package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
  @Test public void launchRunsTheLicenceCheckAndOpensTheLicensingPageWhenRefused() {
    BootActivity activity = Robolectric.buildActivity(com.gartavio.sorcery1.BootActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    Intent handedOn = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
    assertEquals("market://details?id=com.gartavio.sorcery1", handedOn.getDataString());
    assertTrue(activity.isFinishing());
  }
}
