/*
 * For each broadcast it receives, asks the expansion downloader library to start
 * PlayStoreDownloadService if a download is still needed; a NameNotFoundException from the package
 * lookup is rethrown unchecked.
 */
package com.gartavio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class PlayStoreAlarmReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    try {
      DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, PlayStoreDownloadService.class);
    } catch (PackageManager.NameNotFoundException nnfe) {
      throw new RuntimeException(nnfe);
    }
  }
}
