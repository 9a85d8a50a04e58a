// Stand-in for the APK Expansion downloader (not served by any reachable registry): connects a
// download screen to the download service and starts that service while the OBB is missing.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
  public static final int NO_DOWNLOAD_REQUIRED = 0;
  public static final int DOWNLOAD_REQUIRED = 2;

  public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
  public static final int MSG_ONDOWNLOADPROGRESS = 11;

  public static final String EXTRA_PENDING_INTENT = "EPI";

  // The stub's Messenger hands the service's messages to the client.
  public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
    return new IStub() {
      private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
          if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
            client.onDownloadStateChanged(msg.arg1);
          } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
            client.onDownloadProgress((DownloadProgressInfo) msg.obj);
          }
          return true;
        }
      }));

      private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
          client.onServiceConnected(new Messenger(service));
        }

        @Override public void onServiceDisconnected(ComponentName name) {
        }
      };

      @Override public Messenger getMessenger() {
        return messenger;
      }

      @Override public void connect(Context c) {
        c.bindService(new Intent(c, downloaderService), connection, Context.BIND_DEBUG_UNBIND);
      }

      @Override public void disconnect(Context c) {
        c.unbindService(connection);
      }
    };
  }

  public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
      Class<?> serviceClass) throws NameNotFoundException {
    Intent service = new Intent(context, serviceClass);
    service.putExtra(EXTRA_PENDING_INTENT, notificationClient);
    return startIfRequired(context, service);
  }

  // The alarm's intent carries what the first start gave the service.
  public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
      Class<?> serviceClass) throws NameNotFoundException {
    Intent service = new Intent(context, serviceClass);
    service.putExtras(notificationClient);
    return startIfRequired(context, service);
  }

  private static int startIfRequired(Context context, Intent service) throws NameNotFoundException {
    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    // Only the main OBB of the current version code is looked for, while the library checks its
    // own download records.
    File obb = new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
    if (obb.exists()) {
      return NO_DOWNLOAD_REQUIRED;
    }
    context.startService(service);
    return DOWNLOAD_REQUIRED;
  }
}
