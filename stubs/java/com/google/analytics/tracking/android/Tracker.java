// Stand-in for Google Analytics v3 (not served by any reachable registry). The analytics service
// can't be had, so a hit, the tracker's fields with the sent params over them, is written to the
// log under the tag "GAV3".
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
  private final Map<String, String> fields = new TreeMap<String, String>();

  Tracker(String trackingId) {
    fields.put("&tid", trackingId);
  }

  public synchronized void set(String key, String value) {
    fields.put(key, value);
  }

  public synchronized void send(Map<String, String> params) {
    Map<String, String> hit = new TreeMap<String, String>(fields);
    hit.putAll(params);
    Log.i("GAV3", "hit: " + hit);
  }
}
