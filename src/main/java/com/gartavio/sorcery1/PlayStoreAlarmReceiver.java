/*
 * Passes each received broadcast to the expansion downloader library, which starts
 * PlayStoreDownloadService when the library decides the download is still needed.
 */
package com.gartavio.sorcery1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class PlayStoreAlarmReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, PlayStoreDownloadService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is rethrown unchecked, since onReceive cannot declare the
            // checked exception.
            throw new RuntimeException(e);
        }
    }
}
