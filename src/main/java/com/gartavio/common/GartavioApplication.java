/*
 * Base Application that each game subclasses to supply its licensing key and icons. onCreate
 * starts ACRA and loads main.obb.properties from the assets, so obbSize, obbVersion and canShare
 * only work after it has run. It also holds one pending URI that BootActivity puts in and other
 * code takes out once.
 */
package com.gartavio.common;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.acra.ACRA;

abstract public class GartavioApplication extends Application {
  private final static String TAG = "GartavioApplication";

  public Class<?> bootActivity() {
    return BootActivity.class;
  }

  public abstract String getPublicKey();
  public abstract int icon();
  public abstract int iconSmall();
  public abstract int logo();

  /**
   * A missing "size" property makes parseLong throw NumberFormatException.
   */
  public final long obbSize() {
    return Long.parseLong(mainProps.getProperty("size"));
  }

  public final int obbVersion() {
    return Integer.parseInt(mainProps.getProperty("version"));
  }

  public final boolean canShare() {
    // Defaults to false; only "true", ignoring case, yields true.
    return Boolean.parseBoolean(mainProps.getProperty("canShare", "false"));
  }

  // --------------------------------------------------------------------------
  // Internal stuff.

  private Properties mainProps;

  @Override public void onCreate() {
    super.onCreate();
    // Reads @ReportsCrashes on the app's class; GartavioActivity.log puts its lines into the reports.
    ACRA.init(this);

    try {
      mainProps = new Properties();
      InputStream in = getAssets().open("main.obb.properties");
      mainProps.load(in);
      in.close();
    } catch (IOException ioe) {
      // A missing or unreadable properties asset aborts application start, since the OBB getters
      // depend on it.
      throw new RuntimeException(ioe);
    }
  }

  // Stores a URI until it is taken.
  private Uri uri = null;

  void maybePutUri(Uri uri_) {
    synchronized (this) {
      // A null URI is ignored, so it never clears one that is already waiting.
      if (uri_ != null) {
        Log.i(TAG, "Stashing URI: " + uri_.toString());
        uri = uri_;
      } else {
        Log.i(TAG, "URI is null");
      }
    }
  }

  Uri maybeTakeUri() {
    Uri uri_;
    synchronized (this) {
      // Reading and clearing under one lock makes each stored URI returned to at most one caller;
      // later calls get null until a new put.
      uri_ = uri;
      uri = null;

      if (uri_ != null) {
        Log.i(TAG, "Retrieved URI: " + uri_.toString());
      }
    }
    return uri_;
  }

  // Convenience for getting this, so that other bits of code don't need to
  // worry about it.
  static GartavioApplication get(Activity activity) {
    // Throws ClassCastException if the application class is not a GartavioApplication.
    return (GartavioApplication)activity.getApplication();
  }

  static GartavioApplication get(Service service) {
    return (GartavioApplication)service.getApplication();
  }
}
