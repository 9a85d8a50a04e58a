/*
 * Decides at launch whether the game's expansion (OBB) data is usable, then opens either
 * GartavioActivity or PlayStoreDownloadActivity and finishes. onCreate builds a LicenseChecker
 * only when the OBB is not embedded in the APK. onStart runs before onResume; it logs library
 * checks, stashes any intent URI in the application, and prunes old log and OBB files. onResume
 * then either starts the game directly or runs the license check, whose allow callback starts it.
 * All game starts, toasts and license retries are posted to one Handler.
 */
package com.gartavio.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class BootActivity extends Activity {
  private static final String TAG = "BootActivity";

  private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Created with the constructing thread's Looper, which for an activity is the main thread, so
   * posted work runs on the UI thread even when a licensing callback arrives on another thread.
   */
  private final Handler _handler = new Handler();
  /**
   * Stays null when the OBB is embedded, and onResume uses that to skip licensing.
   */
  private LicenseChecker checker;
  /**
   * Holds only the toast now showing, so each new message or toast(null) can cancel it first.
   */
  private Toast _toast = null;
  /**
   * True between onResume and onPause; dontAllow reads it to choose between retrying and
   * finishing.
   */
  boolean _visible = false;

  private void startTheGame() {
    _handler.post(new Runnable() { @Override public void run() {
      boolean obbIsThere = false;

      if (Obb.isEmbedded(BootActivity.this)) {
        Log.i(TAG, "OBB is embedded in the APK, great");
        obbIsThere = true;
      } else {
        // A directory entry can be null when its storage is unavailable; the scan stops at the
        // first acceptable file.
        for (File dir : getGartavioObbDirs()) {
          if (dir != null) {
            File file = new File(dir, Obb.filename(BootActivity.this));
            Log.i(TAG, "OBB path: " + file.getAbsolutePath());
            if (!file.exists()) {
              Log.i(TAG, "OBB file doesn't exist.");
            } else if (!file.canRead()) {
              Log.w(TAG, "OBB file exists but isn't readable!");
              // An unreadable file with the expected name is removed so it cannot block a fresh
              // download.
              tryToBloodyDelete(file);
            } else if (file.length() != Obb.size(BootActivity.this)) {
              // Note that this isn't a robust check at all as it only checks the size =/
              Log.w(TAG, "OBB has the right name but the wrong size.");
              tryToBloodyDelete(file);
            } else {
              obbIsThere = true;
              break;
            }
          }
        }
      }

      if (obbIsThere) {
        startActivity(new Intent(BootActivity.this, GartavioActivity.class));
      } else {
        startActivity(new Intent(BootActivity.this, PlayStoreDownloadActivity.class));
      }
      // Finishing removes this screen, so Back from the next activity does not return here.
      finish();
    } });
  }

  // Attempts to delete the given file, renaming it first and then deleting
  // both the renamed and the original path.
  void tryToBloodyDelete(File file) {
    Log.i(TAG, "Attempting to delete file: " + file.getAbsolutePath());
    // The new name is the current millisecond count, a dot, then the old name in the same
    // directory; results of renameTo and delete are ignored, so if the rename fails the final
    // delete still targets the original path.
    File beforeDelete = new File(file.getParentFile(),
        Long.toString(System.currentTimeMillis()) + "." + file.getName());
    file.renameTo(beforeDelete);
    beforeDelete.delete();
    file.delete();
  }

  /**
   * Passing null only cancels the current toast and shows nothing.
   */
  private void toast(final String _text) {
    _handler.post(new Runnable() { @Override public void run() {
      if (_toast != null) {
        _toast.cancel();
        _toast = null;
      }
      if (_text != null) {
        _toast = Toast.makeText(getApplicationContext(), _text, Toast.LENGTH_LONG);
        _toast.show();
      }
    } });
  }

  /**
   * Wraps the activity's getObbDirs so the call goes through this one inner class.
   */
  public class Android19 {
    public File[] getObbDirs() {
      return BootActivity.this.getObbDirs();
    }
  }

  File[] getGartavioObbDirs() {
    return new Android19().getObbDirs();
  }

  StorageManager getStorageManager() {
    return (StorageManager)getSystemService(Context.STORAGE_SERVICE);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!Obb.isEmbedded(this)) {
      Log.i(TAG, "License check...");
      String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      checker = new LicenseChecker(
          this, new ServerManagedPolicy(
              this, new AESObfuscator(SALT, getPackageName(), deviceId)),
          GartavioApplication.get(this).getPublicKey());
    }
  }

  @Override protected void onDestroy() {
    if (checker != null) {
      checker.onDestroy();
    }
    super.onDestroy();
  }

  @Override protected void onPause() {
    _visible = false;
    // Cancels any visible toast so it does not linger after the activity leaves the screen.
    toast(null);
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    _visible = true;
    if (checker == null) {
      startTheGame();
    } else {
      checker.checkAccess(new LicenseCheckerCallback() {
        @Override public void allow(int policyReason) {
          Log.i(TAG, "allow: " + policyReason);
          toast(null);
          startTheGame();
        }

        @Override public void dontAllow(int policyReason) {
          Log.w(TAG, "dontAllow: " + policyReason);
          // When not visible, the check is abandoned and the activity closes instead of retrying
          // or redirecting.
          if (!_visible) {
            // If we're not visible we just abort.
            finish();
          } else if (policyReason == Policy.RETRY) {
            toast("Contacting Google Play, please wait...");
            // Capturing this callback lets the delayed retry reuse it, so a RETRY result re-checks
            // every 1000 ms for as long as the activity stays visible.
            final LicenseCheckerCallback self = this;
            _handler.postDelayed(new Runnable() { @Override public void run() {
              checker.checkAccess(self);
            } }, 1000);
          } else {
            // Any other refusal opens the licensing URL from the last server response and closes
            // the boot screen.
            checker.followLastLicensingUrl(BootActivity.this);
            finish();
          }
        }

        @Override public void applicationError(int errorCode) {
          // The fresh RuntimeException only records the stack trace in the log; the error is then
          // handled exactly like NOT_LICENSED.
          Log.e(TAG, "applicationError: " + errorCode, new RuntimeException());
          dontAllow(Policy.NOT_LICENSED);
        }
      });
    }
  }

  @Override protected void onStart() {
    super.onStart();
    sanityChecks();

    GartavioApplication app = GartavioApplication.get(this);

    // If there is a URI in an intent, stash it in the application.
    app.maybePutUri(getIntent().getData());

    // Tidy up logs: remove every .log file except the most recent one.
    SortedMap<Long, File> logFiles = new TreeMap<Long, File>();
    // Keys are modification times, so two logs with the same time share one map entry and only the
    // later put is kept in the map.
    for (File file : getApplicationContext().getFilesDir().listFiles()) {
      if(file.getName().endsWith(".log")) {
        logFiles.put(file.lastModified(), file);
      }
    }
    if (logFiles.size() > 0) {
      // Dropping the largest key spares the newest log; for logs modified at 100, 200 and 300, the
      // one at 300 stays and the other two are deleted.
      logFiles.remove(logFiles.lastKey());
      for (File fileToKill : logFiles.values()) {
        tryToBloodyDelete(fileToKill);
      }
    }

    // Remove every file in the OBB directories other than the current main OBB.
    Set<String> keepAlivePlease = new HashSet<String>();
    // Only the current version's filename is kept, so with version 4 a file named
    // main.3.<package>.obb, or anything else in the directory, is deleted.
    keepAlivePlease.add(Obb.filename(this));
    for (File dir : getGartavioObbDirs()) {
      if (dir != null) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be listed, so such a directory is
        // skipped.
        if (files != null) {
          for (File file : files) {
            if (!keepAlivePlease.contains(file.getName())) {
              Log.i(TAG, "Deleting old .obb file: " + file.getAbsolutePath());
              tryToBloodyDelete(file);
            }
          }
        }
      }
    }
  }

  // Logs the native library paths and whether each of them can be dlopen'd.
  void sanityChecks() {
    try {
      ActivityInfo ai = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
      String nativeLibraryDir = ai.applicationInfo.nativeLibraryDir;
      String libName = System.mapLibraryName("app");

      Log.i(TAG, "libDir: " + nativeLibraryDir);
      Log.i(TAG, "libName: " + libName);

      // lib1 is a fixed path under the app's data directory; lib2 joins nativeLibraryDir with the
      // platform name for "app", which is libapp.so on Android.
      String lib1 = "/data/data/" + getPackageName() + "/lib/libapp.so";
      String lib2 = nativeLibraryDir + "/" + libName;
      Log.i(TAG, "dlopen_lib1: " + DaveDlopenHack.dlopentest(lib1));
      Log.i(TAG, "dlopen_lib2: " + DaveDlopenHack.dlopentest(lib2));

    } catch (Throwable te) {
      // Any Throwable, including linking errors, is only logged, so onStart continues.
      Log.w(TAG, "dlopen_error", te);
    }
  }
}
