/*
 * Pins down the Json helper's mapping between JSON text, Java values and Parse objects, including
 * null input, which kinds of text decode, and how a ParseObject is written out.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.parse.ParseACL;
import com.parse.ParseObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {
  @Test public void engineRoundTripsJson() throws Exception {
    Map<String, Object> save = Json.decodeMap("{\"chapter\":2,\"items\":[\"sword\"]}");
    assertEquals(2, save.get("chapter"));
    // A LinkedHashMap keeps insertion order, so the encoded text can be compared character for
    // character.
    assertEquals("{\"chapter\":2,\"items\":[\"sword\"]}", Json.encode(new LinkedHashMap<String, Object>(save)));
  }

  @Test public void decodeGivesAnyValueAndPassesParseObjectsThrough() throws Exception {
    assertNull(Json.decode(null));
    assertNull(Json.decodeMap(null));
    ParseObject object = ParseObject.createWithoutData("Score", "abc");
    // A ParseObject is returned as the same instance, not parsed.
    assertSame(object, Json.decode(object));
    assertEquals(2, ((JSONArray) Json.decode("[1,2]")).length());
    assertEquals("Fang", Json.decode("\"Fang\""));
    try {
      // Decoding to a map needs a JSON object at the top; an array throws JSONException.
      Json.decodeMap("[1,2]");
      fail("a non-object is no map");
    } catch (JSONException expected) {
    }
  }

  @Test public void encodeWritesEachKindOfValue() throws Exception {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("name", "Say \"hi\"");
    map.put("gold", 12);
    map.put("weight", 1.5);
    map.put("alive", true);
    map.put("spells", Arrays.asList("ZAP", "DOP"));
    // A primitive int array is written as a JSON array just like a list.
    map.put("stamina", new int[] { 20, 18 });
    assertEquals("{\"name\":\"Say \\\"hi\\\"\",\"gold\":12,\"weight\":1.5,\"alive\":true,"
        + "\"spells\":[\"ZAP\",\"DOP\"],\"stamina\":[20,18]}", Json.encode(map));
    assertNull(Json.encode(null));

    ParseObject score = ParseObject.createWithoutData("Score", "abc");
    score.put("points", 3);
    score.setACL(new ParseACL());
    // Only the fields and the object id are written; the ACL does not appear, and this object
    // carries no update-time key.
    assertEquals("{\"points\":3,\"__parse_objectId\":\"abc\"}", Json.encode(score));
  }
}
