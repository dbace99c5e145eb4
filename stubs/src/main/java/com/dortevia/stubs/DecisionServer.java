/*
 * STAND-IN: a small working replacement for the decision API, which can't be had here. It answers
 * the paths that the Java client (001_sdk, utils/Requests) calls, from its own data file
 * (decision-data.json): known tokens, experiments with weighted variations, variables with a value
 * per variation, and feature flags with a rollout share. Runs on localhost only.
 */
package com.dortevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class DecisionServer {
  public static final int DEFAULT_PORT = 8470;

  private final JSONObject data;
  private final List<JSONObject> events = new ArrayList<>();

  public DecisionServer(JSONObject data) {
    this.data = data;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    HttpServer server = start(port);
    System.out.println("Decision stand-in listening on http://localhost:" + server.getAddress().getPort());
  }

  /** Starts the stand-in on localhost; port 0 picks a free one. */
  public static HttpServer start(int port) throws IOException {
    JSONObject data;
    try (InputStream in = DecisionServer.class.getResourceAsStream("/decision-data.json")) {
      data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    DecisionServer handler = new DecisionServer(data);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", handler::handle);
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 200;
    String answer;
    if (!"POST".equals(exchange.getRequestMethod())) {
      status = 405;
      answer = "Only POST is answered";
    } else if (query.get("token") == null || query.get("user_id") == null) {
      status = 400;
      answer = "token and user_id are required";
    } else if (!data.getJSONArray("tokens").toList().contains(query.get("token"))) {
      status = 401;
      answer = "Unknown token: " + query.get("token");
    } else {
      String userId = query.get("user_id");
      switch (exchange.getRequestURI().getPath()) {
        case "/config":
          answer = new JSONObject().put("userId", userId).put("bucketing", bucketing(userId))
              .put("variables", variables(userId)).put("featureFlags", featureFlags(userId)).toString();
          break;
        case "/variables":
          answer = variables(userId).toString();
          break;
        case "/variation":
          JSONObject experiment = find("experiments", "name", query.get("experimentName"));
          answer = experiment == null ? "{}" : variation(userId, experiment);
          break;
        case "/variablevalue":
          answer = variableValue(userId, query.get("varName"), query.get("defaultValue"));
          break;
        case "/bucketing":
          answer = bucketing(userId).toString();
          break;
        case "/featureflags":
          answer = featureFlags(userId).toString();
          break;
        case "/sendevent":
          JSONObject attributes = body.isEmpty() ? null : new JSONObject(body).optJSONObject("attributes");
          JSONObject event = new JSONObject().put("userId", userId)
              .put("attributes", attributes == null ? new JSONObject() : attributes);
          int count;
          synchronized (events) {
            events.add(event);
            count = events.size();
          }
          answer = new JSONObject().put("recorded", true).put("event", event).put("eventCount", count).toString();
          break;
        default:
          status = 404;
          answer = "No such path: " + exchange.getRequestURI().getPath();
      }
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** A stable bucket in [0, range) for the user and the named experiment or flag. */
  static int bucket(String userId, String name, int range) {
    CRC32 crc = new CRC32();
    crc.update((userId + ":" + name).getBytes(StandardCharsets.UTF_8));
    return (int) (crc.getValue() % range);
  }

  private String variation(String userId, JSONObject experiment) {
    JSONArray variations = experiment.getJSONArray("variations");
    int total = 0;
    for (int i = 0; i < variations.length(); i++) {
      total += variations.getJSONObject(i).getInt("weight");
    }
    int point = bucket(userId, experiment.getString("name"), total);
    for (int i = 0; i < variations.length(); i++) {
      point -= variations.getJSONObject(i).getInt("weight");
      if (point < 0) {
        return variations.getJSONObject(i).getString("name");
      }
    }
    return "{}";
  }

  private JSONObject bucketing(String userId) {
    JSONObject result = new JSONObject();
    JSONArray experiments = data.getJSONArray("experiments");
    for (int i = 0; i < experiments.length(); i++) {
      JSONObject experiment = experiments.getJSONObject(i);
      result.put(experiment.getString("name"), variation(userId, experiment));
    }
    return result;
  }

  private String variableValue(String userId, String varName, String defaultValue) {
    JSONObject variable = find("variables", "name", varName);
    if (variable == null) {
      return defaultValue;
    }
    String experimentVariation = variation(userId, find("experiments", "name", variable.getString("experiment")));
    return variable.getJSONObject("values").optString(experimentVariation, defaultValue);
  }

  private JSONArray variables(String userId) {
    JSONArray result = new JSONArray();
    JSONArray variables = data.getJSONArray("variables");
    for (int i = 0; i < variables.length(); i++) {
      String name = variables.getJSONObject(i).getString("name");
      result.put(new JSONObject().put("name", name).put("value", variableValue(userId, name, null)));
    }
    return result;
  }

  private JSONArray featureFlags(String userId) {
    JSONArray result = new JSONArray();
    JSONArray flags = data.getJSONArray("featureFlags");
    for (int i = 0; i < flags.length(); i++) {
      JSONObject flag = flags.getJSONObject(i);
      if (bucket(userId, flag.getString("keyName"), 100) < flag.getInt("rollout")) {
        result.put(new JSONObject().put("keyName", flag.getString("keyName")));
      }
    }
    return result;
  }

  private JSONObject find(String list, String key, String value) {
    JSONArray items = data.getJSONArray(list);
    for (int i = 0; i < items.length(); i++) {
      if (items.getJSONObject(i).getString(key).equals(value)) {
        return items.getJSONObject(i);
      }
    }
    return null;
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return query;
  }
}
