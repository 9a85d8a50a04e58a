/*
 * Tests DownloadActivity, the screen that fetches the OBB through the system DownloadManager,
 * whose calls here are answered by the DownloadManagerStandIn shadow. onlyDownload reads the
 * single queued download back through DownloadActivity.DownloadInfo, and report sets its status
 * and sizes and then calls updateStatus directly so a test need not wait for the timer. The tests
 * follow a download from the notification click through the move into the OBB directory to the
 * boot, a retry after a failure, and the text and settings button shown for each pause and failure
 * reason.
 */
package com.gartavio.sorcery1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartavio.host.DownloadManagerStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Queries through this manager read the same table the activity enqueues into.
   */
  private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

  private static String text(DownloadActivity activity) {
    return ReflectionHelpers.<TextView>getField(activity, "label").getText().toString();
  }

  private static Button button1(DownloadActivity activity) {
    return ReflectionHelpers.getField(activity, "button1");
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // The one download that DownloadManager holds: its id and its local path.
  private Object[] onlyDownload() {
    Cursor cursor = downloads.query(new DownloadManager.Query());
    // Fails unless exactly one download is queued, so a screen that enqueued twice fails here.
    assertEquals(1, cursor.getCount());
    cursor.moveToFirst();
    DownloadActivity.DownloadInfo info = new DownloadActivity.DownloadInfo(cursor);
    cursor.close();
    // The activity asks for the download over HTTPS.
    assertEquals("https://goo.gl/4zYKwV", info.uri);
    return new Object[] { info.id, info.path };
  }

  // As the device reports a download, read as the timer reads it.
  private static void report(DownloadActivity activity, long id, int status, int reason) {
    // 1000 total and 250 downloaded bytes, so a visible bar reads 250 of 1000.
    DownloadManagerStandIn.report(id, status, reason, 1000, 250);
    // Runs the status update on the test thread, so the screen changes at once.
    activity.updateStatus();
  }

  @Test public void notificationClickOpensTheDownloadWhichMovesTheObbAndBoots() throws Exception {
    // A click on the system download notification is expected to open this screen.
    app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
    idle();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(DownloadActivity.class.getName(), opened.getComponent().getClassName());

    ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class, opened).setup();
    DownloadActivity activity = controller.get();
    Object[] download = onlyDownload();
    long id = (Long) download[0];
    File downloaded = new File((String) download[1]);
    // A total of -1 means the size is not known yet.
    DownloadManagerStandIn.report(id, DownloadManager.STATUS_RUNNING, 0, -1, 0);
    // The 1500 ms sleep lets at least one status poll run; the idle then applies its posted update
    // to the screen.
    Thread.sleep(1500); // the status is asked for each second
    idle();
    assertTrue(text(activity).startsWith("Downloading game data."));

    FileOutputStream out = new FileOutputStream(downloaded);
    // Nine bytes, so that the moved OBB's length can be checked below.
    out.write("game data".getBytes("UTF-8"));
    out.close();
    // A second screen opened and closed must reuse the queued download rather than enqueue
    // another, so the id stays the same.
    Robolectric.buildActivity(DownloadActivity.class).setup().pause().stop(); // opened again, it takes up the same download
    assertEquals(id, onlyDownload()[0]);
    report(activity, id, DownloadManager.STATUS_SUCCESSFUL, 0);
    assertTrue(text(activity).startsWith("Download complete!"));
    // The click moves the file into the OBB directory, removes the download from the manager and
    // boots.
    button1(activity).performClick();

    File obb = new File(Environment.getExternalStorageDirectory(),
        "Android/obb/com.gartavio.sorcery1/main.53.com.gartavio.sorcery1.obb");
    assertEquals(9, obb.length());
    assertFalse(downloaded.exists());
    assertEquals(0, downloads.query(new DownloadManager.Query()).getCount());
    assertEquals(BootActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());

    controller.pause().stop();
    Timer timer = ReflectionHelpers.getField(activity, "timer");
    try {
      // Scheduling on a cancelled Timer throws IllegalStateException, which shows that stopping
      // the screen cancelled it.
      timer.schedule(new TimerTask() { @Override public void run() {} }, 1);
      fail("the timer stops with the screen");
    } catch (IllegalStateException expected) {
    }
  }

  @Test public void retryReplacesAFailedDownloadWithANewOne() {
    DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
    long failed = (Long) onlyDownload()[0];
    report(activity, failed, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_CANNOT_RESUME);
    assertTrue(text(activity).startsWith("Failed to download graphics and sound!"));
    assertEquals("Retry", button1(activity).getText().toString());

    button1(activity).performClick();
    // onlyDownload still finds one entry but under a new id, so the failed download was removed
    // and replaced.
    assertNotEquals(failed, onlyDownload()[0]);
    // The screen has already moved past its waiting text.
    assertNotEquals("Please wait...", text(activity));
  }

  private String clickFor(DownloadActivity activity, String button) {
    assertEquals(button, button1(activity).getText().toString());
    button1(activity).performClick();
    // Returns the action of the settings screen the button opened.
    return shadowOf(app).getNextStartedActivity().getAction();
  }

  @Test public void eachReasonShowsItsTextAndButton() {
    DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
    long id = (Long) onlyDownload()[0];
    report(activity, id, DownloadManager.STATUS_RUNNING, 0);
    ProgressBar progress = ReflectionHelpers.getField(activity, "progress");
    assertEquals(View.VISIBLE, progress.getVisibility());
    assertEquals(250, progress.getProgress());
    assertEquals(1000, progress.getMax());

    report(activity, id, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_WAITING_FOR_NETWORK);
    // Each pause reason picks its own settings button.
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, clickFor(activity, "Network settings"));
    report(activity, id, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI);
    assertEquals(Settings.ACTION_WIFI_SETTINGS, clickFor(activity, "Wi-Fi settings"));
    report(activity, id, DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_WAITING_TO_RETRY);
    assertEquals("Graphics and sound download is paused.\nWe'll retry automatically soon.", text(activity));

    report(activity, id, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE);
    // The available amount depends on the host, so only its digits are matched.
    assertTrue(text(activity).matches("There isn't enough storage space available.\n148MB needed, \\d+MB available"));
    assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, clickFor(activity, "Storage settings"));
    report(activity, id, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_FILE_ERROR);
    assertTrue(text(activity).endsWith("The file couldn't be saved."));
    report(activity, id, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
    assertTrue(text(activity).endsWith("The download server isn't responding."));
    // The server error, like the failed download in the retry test, offers Retry as the first
    // button.
    assertEquals("Retry", button1(activity).getText().toString());
  }
}
