/*
 * Stand-in for the wasteof.money API server, which can't be reached from here: a small HTTP
 * server on loopback with only the three endpoints LorroVio calls (POST /session,
 * GET /users/{name}/following/posts, POST /posts). Accounts, passwords, who follows whom and
 * the first posts come from a JSON data file (stubs/wasteof/wasteof.json); sessions and new
 * posts live in memory.
 *
 * Usage: java wasteof.WasteofServer PORT DATA_FILE
 */
package wasteof;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WasteofServer implements HttpHandler {
  private final JSONObject users;
  private final List<JSONObject> posts = new ArrayList<JSONObject>();
  private final Map<String, String> sessions = new HashMap<String, String>();

  WasteofServer(String dataFile) throws IOException {
    JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    users = data.getJSONObject("users");
    JSONArray initialPosts = data.getJSONArray("posts");
    for (int i = 0; i < initialPosts.length(); i++) {
      posts.add(initialPosts.getJSONObject(i));
    }
  }

  public static HttpServer start(int port, String dataFile) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new WasteofServer(dataFile));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), args[1]);
    System.out.println("wasteof.money stand-in on http://127.0.0.1:" + args[0]);
  }

  public synchronized void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String uriPath = exchange.getRequestURI().getPath();
    String[] path = uriPath.split("/");
    try {
      if (method.equals("POST") && uriPath.equals("/session")) {
        login(exchange, readJson(exchange));
      } else if (method.equals("GET") && path.length == 5 && path[1].equals("users")
          && path[3].equals("following") && path[4].equals("posts")) {
        feed(exchange, path[2]);
      } else if (method.equals("POST") && uriPath.equals("/posts")) {
        post(exchange, readJson(exchange));
      } else {
        reply(exchange, 404, new JSONObject().put("error", "not found"));
      }
    } catch (JSONException e) {
      reply(exchange, 400, new JSONObject().put("error", e.getMessage()));
    }
  }

  private void login(HttpExchange exchange, JSONObject body) throws IOException {
    JSONObject user = users.optJSONObject(body.optString("username"));
    if (user == null || !user.getString("password").equals(body.optString("password"))) {
      reply(exchange, 401, new JSONObject().put("error", "wrong username or password"));
      return;
    }
    String token = UUID.randomUUID().toString();
    sessions.put(token, body.getString("username"));
    reply(exchange, 200, new JSONObject().put("token", token));
  }

  private void feed(HttpExchange exchange, String name) throws IOException {
    JSONObject user = users.optJSONObject(name);
    if (user == null) {
      reply(exchange, 404, new JSONObject().put("error", "no such user"));
      return;
    }
    List<Object> following = user.getJSONArray("following").toList();
    JSONArray feed = new JSONArray();
    for (int i = posts.size() - 1; i >= 0; i--) {
      if (following.contains(posts.get(i).getString("poster"))) {
        feed.put(render(posts.get(i)));
      }
    }
    reply(exchange, 200, new JSONObject().put("posts", feed));
  }

  private void post(HttpExchange exchange, JSONObject body) throws IOException {
    String name = sessions.get(exchange.getRequestHeaders().getFirst("Authorization"));
    if (name == null) {
      reply(exchange, 401, new JSONObject().put("error", "not signed in"));
      return;
    }
    String id = String.valueOf(posts.size() + 1);
    posts.add(new JSONObject().put("id", id).put("poster", name).put("content", body.getString("post"))
        .put("time", System.currentTimeMillis()).put("loves", 0).put("comments", 0).put("reposts", 0));
    reply(exchange, 200, new JSONObject().put("ok", "made post").put("id", id));
  }

  // A stored post as the API sends it: the poster as an object, the repost as the whole post
  private JSONObject render(JSONObject stored) {
    JSONObject post = new JSONObject(stored, JSONObject.getNames(stored));
    post.put("poster", new JSONObject().put("name", stored.getString("poster")));
    JSONObject repost = null;
    for (JSONObject other : posts) {
      if (other.getString("id").equals(stored.optString("repost"))) {
        repost = render(other);
      }
    }
    post.put("repost", repost == null ? JSONObject.NULL : repost);
    return post;
  }

  private static JSONObject readJson(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      body.write(buffer, 0, n);
    }
    return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
