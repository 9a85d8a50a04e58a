// Stand-in for Google Play Licensing and its licence server (neither can be had here). The server
// always refuses: every check answers dontAllow(Policy.NOT_LICENSED) on the main thread, whatever
// the key, policy, setting or date.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
  private final Handler handler = new Handler(Looper.getMainLooper());

  public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
  }

  public synchronized void checkAccess(final LicenseCheckerCallback callback) {
    handler.post(new Runnable() { @Override public void run() {
      callback.dontAllow(Policy.NOT_LICENSED);
    } });
  }

  // Opens the app's store page, where a user can buy it.
  public void followLastLicensingUrl(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=" + context.getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public synchronized void onDestroy() {
    handler.removeCallbacksAndMessages(null);
  }
}
