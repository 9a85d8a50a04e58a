/*
 * Drives GartavioActivity's Parse calls against a scripted backend and checks what reaches the
 * engine: a cloud function's result, null for an unknown function, and the result of saving an
 * object built key by key. Replies come back on background threads and are handed on through the
 * main looper, so the test polls EngineStandIn.received instead of asserting at once. It also
 * checks how Json.encode writes the object once saved.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gartavio.host.EngineStandIn;
import com.gartavio.host.ParseBackendStandIn;
import com.parse.ParseObject;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
  // Parse answers on background threads, then on the main looper.
  private static void awaitEngineCalls(int count) throws InterruptedException {
    // Up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds, stopping as soon as count
    // calls have arrived.
    for (int i = 0; i < 1000 && EngineStandIn.received.size() < count; ++i) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  @Test public void cloudCallsReachTheEngine() throws Exception {
    ParseBackendStandIn backend = ParseBackendStandIn.get();
    backend.function("greeting", new Callable<Object>() {
      @Override public Object call() {
        return "{\"hello\":\"adventurer\"}";
      }
    });
    GartavioActivity activity = Robolectric.buildActivity(GartavioActivity.class).setup().get();
    // Parse is initialised before any call, and the received list is cleared after so that setup
    // calls are not counted.
    activity.parseInit("sorcery-app", "sorcery-client");
    EngineStandIn.received.clear();

    activity.parseCallFunction(1, "greeting");
    awaitEngineCalls(1);
    activity.parseCallFunction(2, "noSuchFunction");
    awaitEngineCalls(2);

    ParseObject score = activity.parseNewObject("Score");
    // The string "42" is stored as the number 42 and the object text as a nested JSON object, as
    // the backend checks below show.
    activity.parseAddKey(score, "points", "42");
    activity.parseAddKey(score, "hero", "{\"name\":\"Analander\"}");
    // Text that does not parse leaves the key out instead of failing the save.
    activity.parseAddKey(score, "broken", "{not json");
    assertFalse(score.containsKey("broken"));
    activity.parseSave(3, score);
    awaitEngineCalls(3);

    assertEquals("parseCallResult(1, {\"hello\":\"adventurer\"})", EngineStandIn.received.get(0));
    // An unknown function reaches the engine as a null result, not as an error.
    assertEquals("parseCallResult(2, null)", EngineStandIn.received.get(1));
    assertEquals("parseSaveResult(3, true)", EngineStandIn.received.get(2));
    JSONObject saved = backend.objects("Score").get(0);
    assertEquals(42, saved.getInt("points"));
    assertEquals("Analander", saved.getJSONObject("hero").getString("name"));
    // A saved object is encoded with its id and its update time in seconds.
    JSONObject encoded = new JSONObject(Json.encode(score));
    assertEquals(score.getObjectId(), encoded.getString("__parse_objectId"));
    assertEquals(score.getUpdatedAt().getTime() / 1000.0, encoded.getDouble("__parse_updatedAt"), 0);
  }
}
