/*
 * Converts between JSON text and Java values with org.json. decode parses any value's string form,
 * and decodeMap copies the top-level members of a JSON object into a HashMap. encode walks Maps,
 * Collections, arrays and ParseObjects recursively into one StringBuilder, quoting strings and
 * appending other values with toString. ParseObjects become JSON objects without their ACL fields
 * and with the object id and update time added under __parse_ keys.
 */
package com.gartavio.common;

import android.util.Log;

import com.parse.ParseACL;
import com.parse.ParseObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Json {
  private final static String TAG = "Json";

  private Json() {}

  static Object decode(Object json) throws JSONException {
    if (json == null) {
      return null;
    } else if (json instanceof ParseObject) {
      // ParseObjects are passed through as they are.
      return json;
    } else {
      // The value's string form is parsed; "{\"a\":1}" gives a JSONObject and "5" gives an
      // Integer.
      return new JSONTokener(json.toString()).nextValue();
    }
  }

  static Map<String, Object> decodeMap(String json) throws JSONException {
    try {
      if (json == null) {
        return null;
      }

      // A top-level array or scalar fails this cast, and the catch below rethrows it as
      // JSONException.
      JSONObject jsonObject = (JSONObject)decode(json);
      Map<String, Object> map = new HashMap<String, Object>();
      Iterator<String> iter = jsonObject.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        // Values are kept as returned by opt, so nested objects stay JSONObject or JSONArray and
        // JSON null stays JSONObject.NULL.
        map.put(key, jsonObject.opt(key));
      }
      return map;
    } catch (ClassCastException e) {
      Log.e(TAG, "Expected JSON dictionary", e);
      throw new JSONException("Expected JSON dictionary");
    }
  }

  static String encode(Object root) throws JSONException {
    String ret;
    // A null root gives a null string, not the text "null".
    if (root == null) {
      ret = null;
    } else {
      StringBuilder sb = new StringBuilder();
      encode(sb, root);
      ret = sb.toString();
    }
    return ret;
  }

  static void encode(StringBuilder json, Object root) throws JSONException {
    // Container types are tested before the toString fallbacks; a JSONArray reaches the final
    // branch and is written with its own toString.
    if (root instanceof Map<?, ?>) {
      encodeMap(json, (Map<?, ?>)root);
    } else if (root instanceof Collection<?>) {
      encodeCollection(json, (Collection<?>)root);
    } else if (root.getClass().isArray()) {
      encodeArray(json, root);
    } else if (root instanceof ParseObject) {
      encodeParseObject(json, (ParseObject)root);
    } else if (root instanceof String) {
      json.append(JSONObject.quote((String)root));
    } else if (root instanceof Number) {
      // numberToString drops a needless fraction, so 2.0 is written as 2.
      json.append(JSONObject.numberToString((Number)root));
    } else if (root instanceof JSONObject) {
      json.append(root.toString());
    } else {
      json.append(root.toString());
    }
  }

  static void encodeArray(StringBuilder json, Object array) throws JSONException {
    json.append('[');
    // Reflection handles primitive arrays too; new int[]{1,2} becomes [1,2].
    for (int i = 0; i < Array.getLength(array); ++i) {
      if (i > 0) {
        json.append(',');
      }

      encode(json, Array.get(array, i));
    }
    json.append(']');
  }

  static void encodeCollection(StringBuilder json, Collection<?> collection) throws JSONException {
    int i = 0;

    json.append('[');
    for (Object obj : collection) {
      if (i++ > 0) {
        json.append(',');
      }

      encode(json, obj);
    }
    json.append(']');
  }

  static void encodeMap(StringBuilder json, Map<?, ?> map) throws JSONException {
    int i = 0;

    json.append('{');
    for (Object key : map.keySet()) {
      if (i++ > 0) {
        json.append(',');
      }

      // Keys are written via toString, so an Integer key 1 becomes "1".
      json.append(JSONObject.quote(key.toString()));
      json.append(':');
      encode(json, map.get(key));
    }
    json.append('}');
  }

  static void encodeParseObject(StringBuilder json, ParseObject parseObject) throws JSONException {
    int i = 0;

    json.append('{');
    for (String key : parseObject.keySet()) {
      // ACLs are left out of the output.
      if (parseObject.get(key) instanceof ParseACL) {
        continue;
      }

      if (i++ > 0) {
        json.append(',');
      }

      json.append(JSONObject.quote(key));
      json.append(':');
      // The JSONObject and JSONArray getters are tried in turn, falling back to the raw value when
      // both return null.
      if (parseObject.getJSONObject(key) != null) {
        encode(json, parseObject.getJSONObject(key));
      } else if (parseObject.getJSONArray(key) != null) {
        encode(json, parseObject.getJSONArray(key));
      } else {
        encode(json, parseObject.get(key));
      }
    }

    if (parseObject.getObjectId() != null) {
      if (i++ > 0) {
        json.append(',');
      }
      json.append(JSONObject.quote("__parse_objectId"));
      json.append(':');
      encode(json, parseObject.getObjectId());
    }

    if (parseObject.getUpdatedAt() != null) {
      if (i++ > 0) {
        json.append(',');
      }
      json.append(JSONObject.quote("__parse_updatedAt"));
      json.append(':');
      // Milliseconds become fractional seconds, so 1500 ms is written as 1.5.
      encode(json, parseObject.getUpdatedAt().getTime() / 1000.0);
    }

    json.append('}');
  }
}
