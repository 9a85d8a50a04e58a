// Stand-in for Google Play Licensing (not served by any reachable registry): the obfuscator that a
// policy keeps its cached answers with. The stand-in caches nothing, so it holds nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
  public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
  }
}
