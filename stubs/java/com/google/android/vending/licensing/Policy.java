// Stand-in for Google Play Licensing (not served by any reachable registry): the policy type and
// the answers that the app checks.
package com.google.android.vending.licensing;

public interface Policy {
  int NOT_LICENSED = 1;
  int RETRY = 2;
}
