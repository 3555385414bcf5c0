// Stand-in for the maker's HTTP back ends (service-info server, DNS table, tracking collector): they are not
// served here, so tests and runs start this small JDK server on loopback, on a port chosen at start (port 0).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Answers each registered path with its body (200); other paths get 404. Every request is kept.
 * Subclasses may override {@link #onRequest} (e.g. to print what was POSTed).
 */
public class StubHttpServer implements Closeable {

    /** One received request. */
    public static class Request {
        public final String method, path, query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            headers = ex.getRequestHeaders();
            this.body = body;
        }

        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer mServer;
    private final Map<String, String> mBodies = new ConcurrentHashMap<>();
    private final List<Request> mRequests = new CopyOnWriteArrayList<>();

    public StubHttpServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String host() {
        return mServer.getAddress().getAddress().getHostAddress();
    }

    /** http://loopback:port + path */
    public String url(String path) {
        return "http://" + host() + ":" + port() + path;
    }

    /** Serves body (JSON if it starts with '{' or '[', else plain text) at path; replaces any earlier body. */
    public void respond(String path, String body) {
        mBodies.put(path, body);
    }

    /** Live list of all requests received so far. */
    public List<Request> requests() {
        return mRequests;
    }

    public List<Request> requests(String path) {
        return mRequests.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /** Called for each request after it is recorded, before the reply. */
    protected void onRequest(Request request) {
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request request = new Request(ex, ex.getRequestBody().readAllBytes());
            mRequests.add(request);
            onRequest(request);
            String body = mBodies.get(request.path);
            byte[] out = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            boolean json = body != null && (body.startsWith("{") || body.startsWith("["));
            ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
