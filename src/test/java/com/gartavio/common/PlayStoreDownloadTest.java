/*
 * Exercises the Play Store expansion download screen and its service together under Robolectric,
 * where no real download can run. setUp deletes any OBB left on external storage, creates the
 * service and registers its binder so that the activity's bindService reaches it. Tests then pass
 * the activity's start intent to the service by hand and inject state and progress messages
 * through the activity's downloader client messenger. Screen state is read from the activity's
 * private label, buttons and progress bar. The last test checks that the alarm receiver starts the
 * service only while the OBB is missing.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreDownloadTest {
  private Application app;
  private PlayStoreDownloadService service;
  private PlayStoreDownloadActivity activity;

  // The host's part: the service is built and its binder handed to bindService.
  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.addExternalDir("sdcard");
    obb().delete(); // the external storage outlives a test
    service = Robolectric.setupService(PlayStoreDownloadService.class);
    // Without this registration the activity's bindService would reach no service.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, PlayStoreDownloadService.class), service.onBind(new Intent()));
  }

  private void open() {
    activity = Robolectric.buildActivity(PlayStoreDownloadActivity.class).setup().get();
    // Lets the activity's bind and start, posted to the main looper, finish before a test reads
    // the screen.
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Robolectric records bindService's intent among the started ones; onStart binds, then starts.
  private Intent started() {
    List<Intent> started = shadowOf(app).getAllStartedServices();
    // The bind intent is recorded first, so a single entry means the service was never started and
    // null is returned; otherwise the latest start is taken.
    return started.size() < 2 ? null : started.get(started.size() - 1);
  }

  private void deliverStart() {
    // Flags 0 and start id 1, as for a first start of the service.
    service.onStartCommand(started(), 0, 1);
    idle();
  }

  private String text() {
    // ReflectionHelpers reads private fields, so renaming label, button1, button2 or progress in
    // the activity breaks these helpers.
    return ReflectionHelpers.<TextView>getField(activity, "label").getText().toString();
  }

  private Button button(String name) {
    return ReflectionHelpers.getField(activity, name);
  }

  private ProgressBar progress() {
    return ReflectionHelpers.getField(activity, "progress");
  }

  private File obb() {
    return new File(app.getObbDir(), "main.53.com.gartavio.sorcery1.obb");
  }

  // As the service sends states and progress that only a real download can give.
  private void send(int what, int state, Object obj) throws Exception {
    IStub stub = ReflectionHelpers.getField(activity, "mDownloaderClientStub");
    // The state goes in arg1 and the payload in obj; the idle then delivers the message to the
    // activity's client.
    stub.getMessenger().send(Message.obtain(null, what, state, 0, obj));
    idle();
  }

  private void click(String name) {
    button(name).performClick();
    idle();
  }

  @Test public void missingObbStartsTheServiceWhichEndsUnlicensed() {
    open();
    Intent started = started();
    assertEquals(PlayStoreDownloadService.class.getName(), started.getComponent().getClassName());
    // The start carries a PendingIntent under the marshaller's extra key.
    assertTrue(started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT) instanceof PendingIntent);

    service.onStartCommand(started, 0, 1);
    // Running a single task shows the downloading state before the unlicensed answer, which
    // arrives with the following tasks.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertTrue(text().startsWith("Downloading game data from the Play Store."));
    assertEquals("Pause", button("button1").getText().toString());
    idle();

    // State texts end with a period and newline; this failed state hides the progress bar and the
    // first button.
    assertEquals(app.getString(com.gartavio.sorcery1.R.string.state_failed_unlicensed) + ".\n", text());
    assertEquals(View.INVISIBLE, progress().getVisibility());
    assertEquals(View.INVISIBLE, button("button1").getVisibility());
  }

  @Test public void pauseResumeAndMobileDataReachTheService() throws Exception {
    open();
    deliverStart();
    send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_DOWNLOADING, null);

    // While downloading, the first button pauses; the next click resumes, and the service then
    // ends unlicensed again.
    click("button1");
    assertEquals(app.getString(com.gartavio.sorcery1.R.string.state_paused_by_request) + ".\n", text());
    assertEquals("Resume", button("button1").getText().toString());

    click("button1");
    assertTrue(text().startsWith(app.getString(com.gartavio.sorcery1.R.string.state_failed_unlicensed)));

    send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, null);
    assertEquals("Use mobile data", button("button1").getText().toString());
    ShadowLog.clear();
    // In the cellular-permission state the first button allows mobile data, which the service logs
    // as download flags 1.
    click("button1");
    assertEquals("Download flags: 1", ShadowLog.getLogsForTag("DownloaderService").get(0).msg);
    assertTrue(text().startsWith(app.getString(com.gartavio.sorcery1.R.string.state_failed_unlicensed)));
  }

  @Test public void eachStateShowsItsButtonsAndProgressIsScaled() throws Exception {
    open();
    send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_DOWNLOADING, null);
    // Both byte counts are multiples of 256 and the bar shows them divided by 256: 256000 total
    // gives max 1000 and 64000 done gives 250.
    send(DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, new DownloadProgressInfo(256L * 1000, 256L * 250));
    assertEquals(1000, progress().getMax());
    assertEquals(250, progress().getProgress());

    send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, null);
    assertEquals("Use mobile data", button("button1").getText().toString());
    // With Wi-Fi disabled the second button opens Wi-Fi settings while the first offers mobile
    // data.
    click("button2");
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

    send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_FAILED_SDCARD_FULL, null);
    // When storage is full the first button opens storage settings.
    click("button1");
    assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

    send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_FAILED_FETCHING_URL, null);
    assertTrue(text().startsWith("Sorry, the Google Play Store is not responding."));
    assertEquals(View.INVISIBLE, progress().getVisibility());

    send(DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_FAILED, null);
    assertTrue(text().startsWith("Sorry, an unknown problem occurred!"));
    // After a general failure the first button restarts the boot screen and closes this one.
    click("button1");
    assertEquals(com.gartavio.sorcery1.BootActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test public void obbInPlaceShowsDownloadCompleteAndBoots() throws Exception {
    obb().getParentFile().mkdirs();
    obb().createNewFile();
    open();
    // With the OBB already in place the service is never started.
    assertNull(started());
    assertTrue(text().startsWith("Download complete!"));
    assertEquals(100, progress().getProgress());
    assertEquals("Let's go!", button("button1").getText().toString());

    click("button1");
    assertEquals(com.gartavio.sorcery1.BootActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test public void alarmRestartsTheServiceOnlyWhileTheObbIsMissing() throws Exception {
    // While the OBB is missing, the alarm broadcast leads to a recorded service start.
    app.sendBroadcast(new Intent(app, PlayStoreAlarmReceiver.class));
    idle();
    assertNotNull(shadowOf(app).getNextStartedService());

    obb().getParentFile().mkdirs();
    obb().createNewFile();
    app.sendBroadcast(new Intent(app, PlayStoreAlarmReceiver.class));
    idle();
    // Once the file exists the same broadcast starts nothing.
    assertNull(shadowOf(app).getNextStartedService());
  }
}
