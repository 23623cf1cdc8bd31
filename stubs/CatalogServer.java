// Stand-in for the app's catalog server (which can't be had here): serves a real folder
// of audio files and .lrc lyrics over HTTP on 127.0.0.1.
// Run: java stubs/CatalogServer.java <folder> <port>   (port 0 = any free port)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import java.util.stream.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CatalogServer {
  static Path root;
  static Map<Path, Long> ids = new ConcurrentHashMap<>();
  static Map<Long, Path> paths = new ConcurrentHashMap<>();
  static AtomicLong next = new AtomicLong(1);
  static Map<String, String> TYPES = Map.of("wav", "audio/wav", "mp3", "audio/mpeg", "m4a", "audio/mp4",
      "aac", "audio/aac", "flac", "audio/flac", "ogg", "audio/ogg", "opus", "audio/ogg");
  static Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
  static String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";

  public static void main(String[] a) throws Exception {
    root = Paths.get(a[0]).toRealPath();
    ids.put(root, 0L);
    paths.put(0L, root);
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(a[1])), 0);
    s.createContext("/", CatalogServer::handle);
    s.setExecutor(Executors.newFixedThreadPool(16));
    s.start();
    System.out.println("http://127.0.0.1:" + s.getAddress().getPort() + "/");
    System.out.flush();
  }

  static long id(Path p) {
    return ids.computeIfAbsent(p, k -> { long i = next.getAndIncrement(); paths.put(i, k); return i; });
  }

  static String name(Path p) { return String.valueOf(p.getFileName()); }

  static String ext(Path p) { String n = name(p); int i = n.lastIndexOf('.'); return i < 0 ? "" : n.substring(i + 1).toLowerCase(Locale.ROOT); }

  static String base(Path p) { String n = name(p); int i = n.lastIndexOf('.'); return i < 0 ? n : n.substring(0, i); }

  static boolean inside(Path p) {
    try { return p.toRealPath().startsWith(root); } catch (IOException e) { return false; }
  }

  static boolean audio(Path p) { return p != null && TYPES.containsKey(ext(p)) && Files.isRegularFile(p) && inside(p); }

  static Path lrc(Path p) { Path l = p.resolveSibling(base(p) + ".lrc"); return Files.isRegularFile(l) && inside(l) ? l : null; }

  static String q(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 ? String.format("\\u%04x", (int) c) : c);
    return b + "\"";
  }

  static String file(Path p) {
    return "\"id\":" + id(p) + ",\"displayName\":" + q(base(p)) + ",\"hasLyrics\":" + (lrc(p) != null)
        + ",\"audioUrl\":\"media/" + id(p) + "\",\"sizeBytes\":" + p.toFile().length();
  }

  static String node(Path p) {
    return Files.isDirectory(p) ? "{\"id\":" + id(p) + ",\"displayName\":" + q(name(p)) + ",\"type\":\"FOLDER\"}"
        : "{" + file(p) + ",\"type\":\"FILE\"}";
  }

  static Path lookup(String s) {
    try { return paths.get(Long.parseLong(s)); } catch (NumberFormatException e) { return null; }
  }

  static void handle(HttpExchange x) {
    try {
      String path = x.getRequestURI().getRawPath(), raw = x.getRequestURI().getRawQuery();
      Map<String, String> qp = new HashMap<>();
      if (raw != null) for (String kv : raw.split("&")) {
        String[] p = kv.split("=", 2);
        qp.putIfAbsent(URLDecoder.decode(p[0], UTF_8), p.length < 2 ? "" : URLDecoder.decode(p[1], UTF_8));
      }
      Path p = lookup(path.replaceFirst("^/(api/lyrics|media)/", ""));
      if (path.equals("/api/children")) children(x, qp.containsKey("parentId") ? lookup(qp.get("parentId")) : root);
      else if (path.equals("/api/search")) search(x, qp);
      else if (path.startsWith("/api/lyrics/") && audio(p) && lrc(p) != null) send(x, 200, TEXT, Files.readAllBytes(lrc(p)));
      else if (path.startsWith("/media/") && audio(p)) media(x, p);
      else send(x, 404, TEXT, "");
    } catch (Exception e) {
      try { send(x, e instanceof IllegalArgumentException ? 400 : 500, TEXT, "error"); } catch (Exception ignored) { }
    } finally {
      x.close();
    }
  }

  static void send(HttpExchange x, int code, String type, Object body) throws IOException {
    byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    if (b.length > 0) x.getResponseBody().write(b);
  }

  static void children(HttpExchange x, Path dir) throws IOException {
    if (dir == null || !Files.isDirectory(dir)) { send(x, 404, TEXT, ""); return; }
    List<String> crumbs = new ArrayList<>();
    for (Path p = dir; !p.equals(root); p = p.getParent())
      crumbs.add(0, "{\"id\":" + id(p) + ",\"name\":" + q(name(p)) + "}");
    try (Stream<Path> s = Files.list(dir)) {
      String kids = s.filter(p -> Files.isDirectory(p) ? inside(p) : audio(p))
          .sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p)).thenComparing(CatalogServer::name))
          .map(CatalogServer::node).collect(Collectors.joining(","));
      send(x, 200, JSON, "{\"current\":" + node(dir) + ",\"breadcrumbs\":[" + String.join(",", crumbs) + "],\"children\":[" + kids + "]}");
    }
  }

  static void search(HttpExchange x, Map<String, String> qp) throws IOException {
    String t = qp.getOrDefault("q", "").toLowerCase(Locale.ROOT);
    try (Stream<Path> s = Files.walk(root)) {
      String items = s.filter(p -> name(p).toLowerCase(Locale.ROOT).contains(t) && audio(p)).sorted()
          .limit(Integer.parseInt(qp.getOrDefault("limit", "80")))
          .map(p -> "{" + file(p) + ",\"parentPath\":" + q(root.relativize(p.getParent()).toString().replace('\\', '/')) + "}")
          .collect(Collectors.joining(","));
      send(x, 200, JSON, "{\"items\":[" + items + "]}");
    }
  }

  static void media(HttpExchange x, Path p) throws IOException {
    long len = Files.size(p), a = 0, b = len - 1;
    Headers h = x.getResponseHeaders();
    h.set("Accept-Ranges", "bytes");
    String r = x.getRequestHeaders().getFirst("Range");
    Matcher m = RANGE.matcher(r == null ? "" : r.trim());
    int code = 200;
    if (m.matches()) {
      a = Long.parseLong(m.group(1));
      if (!m.group(2).isEmpty()) b = Math.min(b, Long.parseLong(m.group(2)));
      if (a > b) { h.set("Content-Range", "bytes */" + len); send(x, 416, TEXT, ""); return; }
      code = 206;
      h.set("Content-Range", "bytes " + a + "-" + b + "/" + len);
    }
    h.set("Content-Type", TYPES.get(ext(p)));
    x.sendResponseHeaders(code, b - a + 1 == 0 ? -1 : b - a + 1);
    try (InputStream in = Files.newInputStream(p); OutputStream out = x.getResponseBody()) {
      in.skipNBytes(a);
      byte[] buf = new byte[65536];
      for (long n = b - a + 1, k; n > 0 && (k = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= k) out.write(buf, 0, (int) k);
    }
  }
}
