package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
  // Behind the licence check: startTheGame as allow() runs it.
  private static String route() throws Exception {
    BootActivity activity = Robolectric.buildActivity(com.gartavio.sorcery1.BootActivity.class).create().get();
    Method startTheGame = BootActivity.class.getDeclaredMethod("startTheGame");
    startTheGame.setAccessible(true);
    startTheGame.invoke(activity);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  @Test public void routeOpensTheGameOnlyForAnObbOfTheRightSize() throws Exception {
    ShadowEnvironment.addExternalDir("sdcard");
    Application app = RuntimeEnvironment.getApplication();
    File obb = new File(app.getObbDir(), "main.53.com.gartavio.sorcery1.obb");
    obb.delete(); // the external storage outlives a test
    assertEquals(PlayStoreDownloadActivity.class.getName(), route());

    RandomAccessFile file = new RandomAccessFile(obb, "rw");
    file.setLength(156067375L);
    file.close();
    assertEquals(PlayStoreDownloadActivity.class.getName(), route());
    assertFalse(obb.exists());

    file = new RandomAccessFile(obb, "rw");
    file.setLength(156067376L);
    file.close();
    assertEquals(GartavioActivity.class.getName(), route());
    assertTrue(obb.exists());
  }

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
