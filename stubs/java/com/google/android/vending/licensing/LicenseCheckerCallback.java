// Stand-in for Google Play Licensing (not served by any reachable registry): the answers of a
// licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
  void allow(int reason);
  void dontAllow(int reason);
  void applicationError(int errorCode);
}
