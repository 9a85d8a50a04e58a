/*
 * Supplies the downloader base class with the key and salt it asks for, and names
 * PlayStoreAlarmReceiver as its alarm receiver class.
 */
package com.gartavio.sorcery1;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class PlayStoreDownloadService extends DownloaderService {
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return PlayStoreAlarmReceiver.class.getName();
	}

}
