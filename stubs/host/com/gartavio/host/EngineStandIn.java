// Stand-in for the native game engine (host side, not rebuilt): the engine's side of the game
// activity's native calls. It keeps, and logs, what the engine received.
package com.gartavio.host;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gartavio.common.GartavioActivity")
public class EngineStandIn extends NativeActivityStandIn {
  public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

  private static void receive(String call) {
    Log.i("Engine", "Engine received " + call);
    received.add(call);
  }

  @Implementation
  protected void parseCallResult(int callback, String json) {
    receive("parseCallResult(" + callback + ", " + json + ")");
  }

  @Implementation
  protected void parseSaveResult(int callback, boolean success) {
    receive("parseSaveResult(" + callback + ", " + success + ")");
  }
}
