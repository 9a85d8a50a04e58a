/*
 * Configures the library's downloader service for this app by supplying the alarm receiver class
 * name, the licensing public key taken from the application object, and the fixed salt returned by
 * getSALT.
 */
package com.gartavio.common;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class PlayStoreDownloadService extends DownloaderService {
    private static final byte[] SALT = new byte[] { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19 };

    @Override
    public String getAlarmReceiverClassName() {
      return PlayStoreAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        return GartavioApplication.get(this).getPublicKey();
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }
}
