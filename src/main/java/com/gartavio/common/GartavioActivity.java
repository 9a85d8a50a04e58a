/*
 * Hosts the app's native code as a NativeActivity and gives that code a set of Java services:
 * storage paths, screen metrics, a file MD5, browser launch, Parse cloud calls and object saves,
 * and analytics trackers. When the framework cannot load the native library in onCreate,
 * loadNativeCodeHack loads it through reflection and then finishes the lifecycle bookkeeping
 * itself. Parse requests run in the background and report back through the native parseCallResult
 * and parseSaveResult methods, passing along the int callback the caller supplied. Methods that
 * touch the window or finish the activity post their work to the UI thread, so they can be called
 * from other threads.
 */
package com.gartavio.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.parse.FunctionCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONTokener;

public class GartavioActivity extends android.app.NativeActivity {
  private static final String TAG = "SorceryActivity";
  
  /**
   * Also stores the message as ACRA custom data under the single key "log", so each call replaces
   * the previous value and a crash report carries only the latest message.
   */
  void log(String s) {
    Log.w(TAG, s);
    ACRA.getErrorReporter().putCustomData("log", s);
  }

  /**
   * Builds external storage/Android/obb/<package name> by hand, and getExpansionFilePath repeats
   * the same layout.
   */
  File getSorceryObbDir() {
    File obbdir = Environment.getExternalStorageDirectory();
    obbdir = new File(obbdir, "Android/obb");
    obbdir = new File(obbdir, this.getPackageName());
    return obbdir;
  }
  
  String getAbsolutePath(File f) {
    return f != null ? f.getAbsolutePath() : null;
  }
  
  /**
   * If NativeActivity fails to load the native library, it is loaded manually through reflection.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
    } catch (Throwable t) {
      log("NativeActivity failed to load the library");
      loadNativeCodeHack(t, savedInstanceState);
    }
  }
  
  void loadNativeCodeHack(Throwable exception, Bundle savedInstanceState) {
    try {
      // Looks up NativeActivity's private nine-argument loadNativeCode, matching the argument list
      // passed below.
      Method loadNativeCode = NativeActivity.class.getDeclaredMethod("loadNativeCode", new Class[] { String.class, String.class, MessageQueue.class, String.class, String.class, String.class, int.class, AssetManager.class, byte[].class });
      
      loadNativeCode.setAccessible(true);

      Object ret = loadNativeCode.invoke(this,
        /* name */ "/data/data/com.gartavio.sorcery1/lib/libcom.gartavio.sorcery1.so",
        /* func */ "ANativeActivity_onCreate",
        /* queue */ Looper.myQueue(),
        /* dataDir */ getAbsolutePath(getFilesDir()),
        /* obbDir */ getAbsolutePath(getSorceryObbDir()),
        /* externalDataDir */ getAbsolutePath(getExternalFilesDir(null)),
        /* sdkVersion */ android.os.Build.VERSION.SDK_INT,
        /* assetMgr */ getAssets(),
        /* savedState */ null
      );
      
      long nativeHandle = 0;
      
      // The handle comes back as an Integer or a Long depending on the platform, and any other
      // type leaves it at 0.
      if (ret instanceof Integer) nativeHandle = (int)ret;
      if (ret instanceof Long) nativeHandle = (long)ret;
    
      // Zero means the native side did not create an instance, so the original onCreate failure is
      // rethrown as the cause.
      if (nativeHandle == 0) {
        throw new RuntimeException("loadNativeCode failed!", exception);
      }
      
      Field mNativeHandle = NativeActivity.class.getDeclaredField("mNativeHandle");
      mNativeHandle.setAccessible(true);
      // Writes the handle with the setter that matches the field's declared type, narrowing to int
      // where the field is an int.
      if (mNativeHandle.getType() == long.class) mNativeHandle.setLong(this, nativeHandle);
      else mNativeHandle.setInt(this, (int)nativeHandle);
    } catch (Throwable t) {
      throw new RuntimeException("reflection hack failed!", t);
    }

    log("Great, we found the library! Let's finish onCreate.");
    
    try {
      // Since super.onCreate did not complete, this replays the Application's activity-created
      // callbacks it would have run.
      Method dispatchActivityCreated = Application.class.getDeclaredMethod("dispatchActivityCreated", new Class[] { Activity.class, Bundle.class });
      if (dispatchActivityCreated != null) {
        dispatchActivityCreated.setAccessible(true);
        dispatchActivityCreated.invoke(getApplication(), this, savedInstanceState);
      }

      // Activity checks mCalled after onCreate returns and throws if it is false, so it is set to
      // true here by hand.
      Field mCalled = Activity.class.getDeclaredField("mCalled");
      if (mCalled != null) {
        mCalled.setAccessible(true);
        mCalled.setBoolean(this, true);
      }
    } catch (Throwable t) {
      // A failure here is only logged; the native library is already attached at this point.
      log("failed to finish onCreate(), but let's soldier on...");
    }
  }
    
  public void hideStatusBar () {
    runOnUiThread(new Runnable() {
      @SuppressLint("InlinedApi")
      @Override
      public void run() {
        try {
          // Only API 14 and later reaches NewAndroidFeatures, and any failure is logged rather
          // than thrown.
          if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            new NewAndroidFeatures().hideStatusBar();
          }
        } catch (Throwable t) {
          Log.e(TAG, "Failed to hide status bar", t);
        }
      }
    });
  }
  
  StorageManager getStorageManager() {
    return (StorageManager)getSystemService(STORAGE_SERVICE);
  }
  
  /**
   * Returns null instead of throwing when the class loader cannot find the name.
   */
  public Class<?> findClass(String className) {
    Class<?> cls = null;
    try {
      cls = getClassLoader().loadClass(className);
    } catch (ClassNotFoundException e) {
    }
    
    return cls;
  }
  
  public boolean isCrappyDevice() {
    // True only when both the CPU ABI string starts with "x86" and the lower-cased brand matches
    // the checked prefix.
    return Build.CPU_ABI.toLowerCase().startsWith("x86") && Build.BRAND.toLowerCase().startsWith("samsung");
  }

  /**
   * Safe to call off the UI thread, because finish() is posted to it through runOnUiThread.
   */
  public void pleaseFinish() {
    Log.i(TAG, "Native code exited");
    
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, "Shutting down Java code...");
        finish();
      }    
    });
  }
  
  public void openURL(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    startActivity(intent);
  }

  public String getDocumentsDir() {
    return getApplicationContext().getFilesDir().getAbsolutePath();
  }

  /**
   * Despite its name, this returns the shared public Downloads directory.
   */
  public String getPublicDocumentsDir() {
    return android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
  }
  
  public String getExpansionFilePath() {
    File expansionFile = Environment.getExternalStorageDirectory();
    expansionFile = new File(expansionFile, "Android/obb");
    expansionFile = new File(expansionFile, this.getPackageName());
    // The expansion file name is fixed, so it does not follow the package name the way the
    // directory does.
    expansionFile = new File(expansionFile, "main.53.com.gartavio.sorcery1.obb");
    return expansionFile.getAbsolutePath(); 
  }

  public String getMountedObbPath() {
    // StorageManager returns null when that file is not currently mounted.
    return getStorageManager().getMountedObbPath(getExpansionFilePath());
  }
  
  public float[] getScreenInfo() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    float density = metrics.density;
    // Falls back to densityDpi over the 160 baseline, so a densityDpi of 240 gives 1.5; if that is
    // also outside 0.1 to 10 or NaN, it uses 1.
    if (density < 0.1 || density > 10f || Float.isNaN(density)) {
      Log.w(TAG, "DisplayMetrics.density returned weird value(" + density + "), trying densityDpi");
      density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
    }
    if (density < 0.1 || density > 10f || Float.isNaN(density)) {
      Log.w(TAG, "Density is still weird(" + density + "), I give up");     
      density = 1f;
    }
    
    Rect screenRect = new Rect();
    Rect displayRect = new Rect();
    
    getWindow().getDecorView().getGlobalVisibleRect(screenRect);
    getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);

    // Nine floats: density, then left, top, width and height of the decor view's visible
    // rectangle, then the same four values for the visible display frame.
    return new float[] {
      density,
      screenRect.left, screenRect.top, screenRect.width(), screenRect.height(),
      displayRect.left, displayRect.top, displayRect.width(), displayRect.height(),
    };    
  }
  
  public String getMD5(String expansionFilePath) {
    MessageDigest digest;
    // Returns null if MD5 is unavailable or the file cannot be opened, but wraps an IOException
    // during reading in a RuntimeException.
    try { digest = MessageDigest.getInstance("MD5"); }
    catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "Exception while getting digest", e);
      return null;
    }

    InputStream is;
    try {
      File file = new File(expansionFilePath);
      is = new FileInputStream(file);
    }
    catch (FileNotFoundException e) {
      Log.e(TAG, "Exception while getting FileInputStream", e);
      return null;
    }

    byte[] buffer = new byte[8192];
    int read;
    try {
      // Reads in 8192-byte chunks until read returns -1 at end of file.
      while ((read = is.read(buffer)) > 0) {
        digest.update(buffer, 0, read);
      }

      byte[] md5sum = digest.digest();
      BigInteger bigInt = new BigInteger(1, md5sum);
      String output = bigInt.toString(16);
      // BigInteger drops leading zero digits, so a 31-character hex string is padded with a space
      // that then becomes '0', giving 32 characters.
      output = String.format("%32s", output).replace(' ', '0');
      return output;
    } catch (IOException e) {
      throw new RuntimeException("Unable to process file for MD5", e);
    }
    finally {
      try {
        is.close();
      } catch (IOException e) {
        Log.e(TAG, "Exception on closing MD5 input stream", e);
      }
    }
  }
  
  public void parseInit(String applicationId, String clientKey) {
    Parse.initialize(this, applicationId, clientKey);
  }

  native void parseCallResult(int callback, String json);
  
  /**
   * The callback id is echoed to native code with the result string, or with null on error, on
   * whatever thread Parse calls done on.
   */
  public void parseCallFunction(final int callback, String function) {
    ParseCloud.callFunctionInBackground(function, Collections.<String,String>emptyMap(), new FunctionCallback<String>() {
      @Override
      public void done(String result, ParseException err) {
        if (err == null) {
          parseCallResult(callback, result);
        } else {
          Log.e(TAG, "Parse function failed!", err);
          parseCallResult(callback, null);
        }
      }
    });
  }
  
  public ParseObject parseNewObject(String className) {
    return new ParseObject(className);
  }
  
  public void parseAddKey(ParseObject object, String key, String valueJson) {
    try {
      // nextValue turns the text into a JSONObject, JSONArray, String, Number, Boolean or
      // JSONObject.NULL; on a decoding error the key is left unset.
      Object value = new JSONTokener(valueJson).nextValue();
      object.put(key, value);
    } catch (JSONException e) {
      Log.e(TAG, "JSON decoding error: ", e);
    }
  }
  
  native void parseSaveResult(int callback, boolean success);

  /**
   * The native side receives the same callback id together with true or false for the outcome of
   * the save.
   */
  public void parseSave(final int callback, ParseObject object) {
    object.saveInBackground(new SaveCallback() {
      @Override
      public void done(ParseException err) {
        if (err == null) {
          parseSaveResult(callback, true);
        } else {
          Log.e(TAG, "Parse save failed!", err);
          parseSaveResult(callback, false);
        }
      }
    });
  }

  public Tracker gaiTrackerWithTrackingId(String trackingId) {
    return GoogleAnalytics.getInstance(this).getTracker(trackingId);
  }

  /**
   * Boxes a primitive long into the Long that gaiEvent takes as its value.
   */
  Long boxLong(long l) { return l; }

  public Map<String, String> gaiEvent(String category, String action, String label, Long value) {
    return MapBuilder.createEvent(category, action, label, value).build();
  }
  
  public void gaiTrackerSet(Tracker tracker, String field, String value) {
    tracker.set(field, value);
  }
  
  public void gaiTrackerSend(Tracker tracker, Map<String, String> params) {
    tracker.send(params);
  }
  
  /**
   * Holds the API-level-gated call in its own class so that it is reached only after the SDK check
   * in hideStatusBar.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public class NewAndroidFeatures {

    /**
     * Sets the low-profile system UI flag on the decor view, which must happen on the UI thread.
     */
    @SuppressLint("InlinedApi")
    public void hideStatusBar() { 
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
   

  } 
}
