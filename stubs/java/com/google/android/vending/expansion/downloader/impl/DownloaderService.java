// Stand-in for the APK Expansion downloader's service (not served by any reachable registry). It
// asks the licence stand-in for the OBB's address, as the real service asks the licence server;
// that server always refuses, so no download starts and its clients hear STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
  private static final String TAG = "DownloaderService";

  public abstract String getPublicKey();
  public abstract byte[] getSALT();
  /**
   * This stub never calls it; the library uses it to schedule its retry alarms.
   */
  public abstract String getAlarmReceiverClassName();

  private final List<Messenger> clients = new ArrayList<Messenger>();
  private int state; // 0 until the service is started: no state to tell
  private int flags;
  private LicenseChecker checker;

  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
    @Override public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
          setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
          break;
        case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
          fetchUrl();
          break;
        case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
          flags = msg.arg1;
          Log.i(TAG, "Download flags: " + flags);
          break;
        case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
          // Every client is kept and told each state, and none is ever removed, unlike the
          // library, which keeps only the latest client.
          clients.add(msg.replyTo);
          if (state != 0) {
            tell(msg.replyTo);
          }
          break;
      }
      return true;
    }
  }));

  @Override public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    fetchUrl();
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    if (checker != null) {
      checker.onDestroy();
    }
    super.onDestroy();
  }

  private void fetchUrl() {
    setState(IDownloaderClient.STATE_FETCHING_URL);
    if (checker == null) {
      String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      checker = new LicenseChecker(this, new ServerManagedPolicy(
          this, new AESObfuscator(getSALT(), getPackageName(), deviceId)), getPublicKey());
    }
    checker.checkAccess(new LicenseCheckerCallback() {
      // A licensed answer would carry the OBB's address; the stand-in's server gives none.
      @Override public void allow(int reason) {
        setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
      }

      @Override public void dontAllow(int reason) {
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
      }

      @Override public void applicationError(int errorCode) {
        setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
      }
    });
  }

  private void setState(int newState) {
    Log.i(TAG, "Download state: " + newState);
    state = newState;
    for (Messenger client : clients) {
      tell(client);
    }
  }

  private void tell(Messenger client) {
    try {
      client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
    } catch (RemoteException e) {
      Log.w(TAG, "A client is gone", e);
    }
  }
}
