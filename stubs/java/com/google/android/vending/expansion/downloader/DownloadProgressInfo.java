// Stand-in for the APK Expansion downloader (not served by any reachable registry): a download's
// progress in bytes.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
  public long mOverallTotal;
  public long mOverallProgress;

  public DownloadProgressInfo(long overallTotal, long overallProgress) {
    mOverallTotal = overallTotal;
    mOverallProgress = overallProgress;
  }
}
