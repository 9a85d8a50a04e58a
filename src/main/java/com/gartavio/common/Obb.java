package com.gartavio.common;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

class Obb {
  static boolean isEmbedded(Context context) {
    try {
      // Assume that main.ogg is only among the assets when the OBB is
      // embedded in the APK.
      context.getAssets().open("main.ogg").close();
      return true;
    } catch (IOException ioe) {
      return false;
    }
  }

  static int version(Activity activity) {
    return GartavioApplication.get(activity).obbVersion();
  }

  static long size(Activity activity) {
    return GartavioApplication.get(activity).obbSize();
  }

  static String filename(Activity activity) {
    GartavioApplication app = GartavioApplication.get(activity);
    // For example, version 3 of package a.b gives "main.3.a.b.obb", the name BootActivity looks
    // for in the OBB directories.
    return "main." + app.obbVersion() + "." + app.getPackageName() + ".obb";
  }
}
