// Stand-in for the shop's own alert server, which can't be had here (see README.md).
// Serves GET /api/native/alerts?role=R as AlertService reads it: 401 unless the request carries
// "Authorization: Bearer TOKEN", else 200 with the file DIR/R.json as it is at that moment, or {}
// when there is none, so the data can be changed while it runs.
// Run: java stubs/AlertServer.java PORT TOKEN DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AlertServer {
  public static void main(String[] args) throws Exception {
    String token = args[1];
    Path dir = Path.of(args[2]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/api/native/alerts", ex -> {
      String query = ex.getRequestURI().getQuery();
      String role = query != null && query.startsWith("role=") ? query.substring(5) : "";
      Path file = dir.resolve(role + ".json");
      if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        answer(ex, 401, "{}");
      } else {
        answer(ex, 200, Files.isRegularFile(file) ? Files.readString(file) : "{}");
      }
      System.out.println("GET role=" + role + " -> " + ex.getResponseCode());
    });
    server.start();
    System.out.println("Alert server on 127.0.0.1:" + args[0] + ", data in " + dir);
  }

  static void answer(HttpExchange ex, int code, String body) throws java.io.IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
  }
}
