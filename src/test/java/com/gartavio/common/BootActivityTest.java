/*
 * Checks the boot screen's decisions under Robolectric: where startTheGame sends the player
 * depending on the expansion file on external storage, what the start of the screen removes among
 * logs and old expansion files, and what a launcher start does when the licence check refuses. The
 * route helper builds the game's own BootActivity, calls the private startTheGame by reflection,
 * drains the main looper and reads which activity was started next. Tests that touch the OBB first
 * add an external "sdcard" dir so that the OBB directory resolves.
 */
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
  // Behind the licence check: startTheGame as allow() runs it.
  private static String route() throws Exception {
    // The sorcery1 BootActivity is assigned to the common type, so it extends it, and the method
    // is looked up on the common class where it is declared.
    BootActivity activity = Robolectric.buildActivity(com.gartavio.sorcery1.BootActivity.class).create().get();
    Method startTheGame = BootActivity.class.getDeclaredMethod("startTheGame");
    startTheGame.setAccessible(true);
    startTheGame.invoke(activity);
    // Idling the main looper lets posted work run before the started activity and the finishing
    // flag are read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  @Test public void routeOpensTheGameOnlyForAnObbOfTheRightSize() throws Exception {
    ShadowEnvironment.addExternalDir("sdcard");
    Application app = RuntimeEnvironment.getApplication();
    File obb = new File(app.getObbDir(), "main.53.com.gartavio.sorcery1.obb");
    obb.delete(); // the external storage outlives a test
    // With no OBB at all the player is sent to the Play Store download screen.
    assertEquals(PlayStoreDownloadActivity.class.getName(), route());

    RandomAccessFile file = new RandomAccessFile(obb, "rw");
    // One byte short of the expected 156067376 is still routed to the download, and the assert
    // below shows the short file is deleted.
    file.setLength(156067375L);
    file.close();
    assertEquals(PlayStoreDownloadActivity.class.getName(), route());
    assertFalse(obb.exists());

    file = new RandomAccessFile(obb, "rw");
    // Exactly the expected size opens the game and leaves the file in place.
    file.setLength(156067376L);
    file.close();
    assertEquals(GartavioActivity.class.getName(), route());
    assertTrue(obb.exists());
  }

  private static File touch(File dir, String name, long modified) throws Exception {
    File file = new File(dir, name);
    file.createNewFile();
    file.setLastModified(modified);
    return file;
  }

  @Test public void startKeepsTheNewestLogAndTheCurrentObbAndLogsTheDlopenAnswers() throws Exception {
    ShadowEnvironment.addExternalDir("sdcard");
    Application app = RuntimeEnvironment.getApplication();
    // Only modification times differ: the log touched at 1000000 ms is older than the one at
    // 2000000 ms, so only the newer one should survive.
    File oldLog = touch(app.getFilesDir(), "old.log", 1000000L);
    File newLog = touch(app.getFilesDir(), "new.log", 2000000L);
    File save = touch(app.getFilesDir(), "saveState.json", 0L);
    app.getObbDir().mkdirs();
    File obb = touch(app.getObbDir(), "main.53.com.gartavio.sorcery1.obb", 0L);
    // OBB version 52 is older than the current 53 and is expected to be removed, while the save
    // file and the current OBB stay.
    File oldObb = touch(app.getObbDir(), "main.52.com.gartavio.sorcery1.obb", 0L);
    // Cleared so that only messages from this start are read below.
    ShadowLog.clear();

    Robolectric.buildActivity(com.gartavio.sorcery1.BootActivity.class).create().start();
    assertFalse(oldLog.exists());
    assertTrue(newLog.exists() && save.exists() && obb.exists());
    assertFalse(oldObb.exists());
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BootActivity")) {
      lines.add(item.msg);
    }
    // No native library exists under Robolectric, so both load attempts log their error text,
    // which is matched word for word.
    assertTrue(lines.contains("dlopen_lib1: error: /data/data/com.gartavio.sorcery1/lib/libapp.so: "
        + "cannot open shared object file: No such file or directory"));
    assertTrue(lines.contains("dlopen_lib2: error: null/libapp.so: cannot open shared object file: No such file or directory"));
  }

  @Test public void launchRunsTheLicenceCheckAndOpensTheLicensingPageWhenRefused() {
    BootActivity activity = Robolectric.buildActivity(com.gartavio.sorcery1.BootActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    // The licence check answers on the main looper, so it must be drained before looking for the
    // started activity.
    shadowOf(Looper.getMainLooper()).idle();

    Intent handedOn = shadowOf(activity).getNextStartedActivity();
    // A refusal opens the game's store page with ACTION_VIEW and closes the boot screen.
    assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
    assertEquals("market://details?id=com.gartavio.sorcery1", handedOn.getDataString());
    assertTrue(activity.isFinishing());
  }
}
