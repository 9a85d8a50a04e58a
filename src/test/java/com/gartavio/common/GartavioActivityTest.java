/*
 * Calls the engine-facing methods of GartavioActivity one group at a time and checks their
 * effects: screen metrics, window flags, the device check, class lookup, URLs, file paths and
 * digests, analytics hits and logging. Each test gets a freshly set-up activity with the log
 * cleared, and calls that post to the UI thread are followed by a main-looper idle.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileOutputStream;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GartavioActivityTest {
  private GartavioActivity activity;

  @Before public void open() {
    ShadowLog.clear();
    activity = Robolectric.buildActivity(GartavioActivity.class).setup().get();
  }

  private static void idle() {
    // Runs work posted to the main thread, such as the window flag change and finishing.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void gameScreenOpensWithTheEngineStandIn() {
    assertFalse(activity.isFinishing());
    // The first message under the Engine tag names the activity class it loaded for.
    assertEquals("Engine stand-in loaded for " + GartavioActivity.class.getName(),
        ShadowLog.getLogsForTag("Engine").get(0).msg);
  }

  @Config(qualifiers = "xhdpi")
  @Test public void screenInfoGivesDensityAndBothRects() {
    View decor = activity.getWindow().getDecorView();
    float[] info = activity.getScreenInfo();
    assertEquals(9, info.length);
    // Index 0 is the density, 2 for xhdpi, and indices 3 and 4 are the decor view's width and
    // height.
    assertEquals(2f, info[0], 0f);
    assertEquals(decor.getWidth(), info[3], 0f);
    assertEquals(decor.getHeight(), info[4], 0f);
  }

  @Test public void weirdDensitiesFallBackToDpiThenToOne() {
    ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
    display.setDensity(0f);
    // With density 0 the value comes from dpi, 320 / 160 giving 2; with dpi also 0 it falls back
    // to 1.
    display.setDensityDpi(320);
    assertEquals(2f, activity.getScreenInfo()[0], 0f);
    display.setDensityDpi(0);
    assertEquals(1f, activity.getScreenInfo()[0], 0f);
  }

  @Test public void deviceCallsActOnTheActivity() {
    activity.hideStatusBar();
    idle();
    // The low-profile flag is set through a posted task, so it only shows after idling.
    assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);

    assertFalse(activity.isCrappyDevice());
    ShadowBuild.setBrand("Samsung");
    // Changing the brand and the CPU ABI together turns the check true.
    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
    assertTrue(activity.isCrappyDevice());

    assertSame(Json.class, activity.findClass("com.gartavio.common.Json"));
    // An unknown class name gives null rather than throwing.
    assertNull(activity.findClass("com.gartavio.common.NoSuchClass"));

    activity.openURL("https://example.com/sorcery");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/sorcery", view.getDataString());

    activity.pleaseFinish();
    idle();
    assertTrue(activity.isFinishing());
  }

  @Test public void fileCallsGivePathsAndZeroPaddedMd5() throws Exception {
    assertEquals(activity.getFilesDir().getAbsolutePath(), activity.getDocumentsDir());
    assertTrue(activity.getPublicDocumentsDir().endsWith("/Download"));
    assertTrue(activity.getExpansionFilePath().endsWith(
        "/Android/obb/com.gartavio.sorcery1/main.53.com.gartavio.sorcery1.obb"));
    // No OBB is mounted in the test, so the mounted path is null.
    assertNull(activity.getMountedObbPath());

    File save = new File(activity.getDocumentsDir(), "save");
    FileOutputStream out = new FileOutputStream(save);
    out.write("save 130".getBytes("UTF-8"));
    out.close();
    // The expected digest begins with two zero hex digits, so this checks that leading zeros are
    // kept in the 32-character string.
    assertEquals("0027664f4b08aa953ed5c08c06f1f31f", activity.getMD5(save.getPath()));
    // A file that does not exist gives null.
    assertNull(activity.getMD5(new File(activity.getDocumentsDir(), "missing").getPath()));
  }

  @Test public void analyticsEventIsSentAsOneHit() {
    Tracker tracker = activity.gaiTrackerWithTrackingId("UA-1");
    activity.gaiTrackerSet(tracker, "&cd", "Map");
    activity.gaiTrackerSend(tracker, activity.gaiEvent("Quest", "Start", "Act 1", activity.boxLong(3)));
    // The value set on the tracker and the event's category, action, label and value go out
    // together in a single hit, logged with its keys in sorted order.
    assertEquals("hit: {&cd=Map, &ea=Start, &ec=Quest, &el=Act 1, &ev=3, &t=event, &tid=UA-1}",
        ShadowLog.getLogsForTag("GAV3").get(0).msg);
  }

  @Test public void logGoesToTheLogAndTheCrashReport() {
    activity.log("entered the Baklands");
    assertEquals("entered the Baklands", ShadowLog.getLogsForTag("SorceryActivity").get(0).msg);
    // The same text is also stored as the crash reporter's custom data under the key log.
    assertEquals("entered the Baklands", ACRA.getErrorReporter().getCustomData("log"));
  }
}
