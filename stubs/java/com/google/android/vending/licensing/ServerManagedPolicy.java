// Stand-in for Google Play Licensing (not served by any reachable registry): the policy that
// follows the licence server's answers. The stand-in's server always refuses, so it keeps none.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
  public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
  }
}
