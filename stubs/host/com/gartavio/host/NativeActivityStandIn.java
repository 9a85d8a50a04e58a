// Stand-in for the native game engine (host side, not rebuilt): a Robolectric shadow of
// android.app.NativeActivity. Its onCreate stands for the engine library loaded and lets
// Activity.onCreate finish, since NativeActivity can't load native code under Robolectric.
package com.gartavio.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class NativeActivityStandIn extends ShadowActivity {
  @RealObject private NativeActivity nativeActivity;

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {
    Log.i("Engine", "Engine stand-in loaded for " + nativeActivity.getClass().getName());
    // Runs only Activity.onCreate; NativeActivity's own, which loads the native library, is
    // skipped.
    reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    void onCreate(Bundle savedInstanceState);
  }
}
