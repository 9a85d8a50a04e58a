package com.gartavio.sorcery1;

class Obb {
  // The plain-HTTP address of the OBB download that DownloadActivity asks for.
  static String httpUrl() {
    return "http://goo.gl/4zYKwV";
  }
}
