package com.gartavio.sorcery1;

/**
 * Package-private, so only classes in com.gartavio.sorcery1 can read this address.
 */
class Obb {
  // The plain-HTTP address of the OBB download, which DownloadActivity falls back to where the
  // system's DownloadManager can't take HTTPS.
  static String httpUrl() {
    return "http://goo.gl/4zYKwV";
  }
}
