// Stand-in for the game's Parse server (host side, can't be had here). It answers the real Parse
// SDK in process through Parse.addParseNetworkInterceptor, so no server is called: a cloud function
// runs what was registered under its name, and a saved object is kept in its class with a new
// objectId and createdAt.
package com.gartavio.host;

import com.parse.Parse;
import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseHttpResponse;
import com.parse.http.ParseNetworkInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ParseBackendStandIn implements ParseNetworkInterceptor {
  private static final Pattern FUNCTION = Pattern.compile(".*/functions/([^/]+)");
  private static final Pattern CLASS = Pattern.compile(".*/classes/([^/]+)");
  private static ParseBackendStandIn instance;

  private final Map<String, Callable<Object>> functions = new HashMap<String, Callable<Object>>();
  private final Map<String, List<JSONObject>> classes = new HashMap<String, List<JSONObject>>();

  // The one backend of this process, put before Parse the first time it is asked for.
  public static synchronized ParseBackendStandIn get() {
    if (instance == null) {
      instance = new ParseBackendStandIn();
      Parse.addParseNetworkInterceptor(instance);
    }
    return instance;
  }

  public synchronized void function(String name, Callable<Object> body) {
    functions.put(name, body);
  }

  public synchronized List<JSONObject> objects(String className) {
    List<JSONObject> objects = classes.get(className);
    return objects == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(objects);
  }

  @Override public synchronized ParseHttpResponse intercept(Chain chain) throws IOException {
    ParseHttpRequest request = chain.getRequest();
    String path = URI.create(request.getUrl()).getPath();
    try {
      JSONObject body = new JSONObject();
      if (request.getBody() != null) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        request.getBody().writeTo(bytes);
        body = new JSONObject(bytes.toString("UTF-8"));
      }
      Matcher function = FUNCTION.matcher(path);
      Matcher objectClass = CLASS.matcher(path);
      // Any method on a class path saves a new object, GETs included, where Parse Server would
      // answer a GET with query results.
      if (function.matches()) {
        Callable<Object> fn = functions.get(function.group(1));
        if (fn == null) {
          return error(400, 141, "Invalid function: " + function.group(1));
        }
        // The function is called without the request's parameters, which Parse would pass to it.
        return answer(200, new JSONObject().put("result", fn.call()).toString());
      } else if (objectClass.matches()) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String objectId = UUID.randomUUID().toString().substring(0, 10);
        String createdAt = iso.format(new Date());
        body.put("objectId", objectId).put("createdAt", createdAt);
        List<JSONObject> objects = classes.get(objectClass.group(1));
        if (objects == null) {
          objects = new ArrayList<JSONObject>();
          classes.put(objectClass.group(1), objects);
        }
        objects.add(body);
        return answer(201, new JSONObject().put("objectId", objectId).put("createdAt", createdAt).toString());
      }
      return error(404, 100, "Not served here: " + path);
    } catch (Exception e) {
      return error(400, 141, String.valueOf(e));
    }
  }

  // Parse's error answer.
  private static ParseHttpResponse error(int status, int code, String message) {
    return answer(status, "{\"code\":" + code + ",\"error\":" + JSONObject.quote(message) + "}");
  }

  private static ParseHttpResponse answer(int status, String json) {
    byte[] bytes = json.getBytes();
    return new ParseHttpResponse.Builder()
        .setStatusCode(status)
        .setContent(new ByteArrayInputStream(bytes))
        .setTotalSize(bytes.length)
        .setContentType("application/json")
        .build();
  }
}
