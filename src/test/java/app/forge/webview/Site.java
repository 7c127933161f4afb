package app.forge.webview;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** O servidor do site nos testes: HttpServer em 127.0.0.1, um corpo por caminho, 404 no resto. */
final class Site implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
  final List<String> asked = new CopyOnWriteArrayList<>();

  Site() throws IOException {
    // Port 0 lets the system choose a free port; origin() reads back the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      asked.add(x.getRequestURI().toString());
      byte[] b = bodies.get(x.getRequestURI().getPath());
      // A length of -1 tells HttpServer to send no response body.
      x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
      if (b != null) x.getResponseBody().write(b);
      x.close();
    });
    server.start();
  }

  String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  void put(String path, String body) { put(path, body.getBytes(StandardCharsets.UTF_8)); }

  void put(String path, byte[] body) {
    // A null body removes the path, so later requests for it get 404.
    if (body == null) bodies.remove(path); else bodies.put(path, body);
  }

  @Override public void close() { server.stop(0); }
}
