// Stand-in for the tracking collector that receives the app's event uploads: the real one is a
// remote service, so runs and tests use this small JDK HTTP server on loopback instead.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 埋点收集端：在回环地址的随机端口接收 POST 的 JSON（单个事件或事件数组），逐条保存并打印。
 * status 可设为非 2xx 以模拟上传失败（此时不保存）。
 */
public class TrackCollector {
    private final HttpServer mServer;
    /**
     * Handler threads append here while test threads read it, so every access locks this list, and
     * the same monitor wakes await().
     */
    private final List<JsonObject> mEvents = new ArrayList<>();
    /**
     * Read on each POST: a non-2xx value sends that code back without reading or storing the body.
     */
    public volatile int status = 200;

    public TrackCollector() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // A request that is not a POST always gets 405 and stores nothing, whatever status
            // says.
            int code = "POST".equals(exchange.getRequestMethod()) ? status : 405;
            // Integer division keeps the whole 2xx range, for example 204 / 100 = 2 while 302 /
            // 100 = 3.
            if (code / 100 == 2) {
                try (InputStream in = exchange.getRequestBody()) {
                    JsonElement body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    // A single JSON value is wrapped so the same loop stores one event, or each
                    // element of an array.
                    for (JsonElement e : body.isJsonArray() ? body.getAsJsonArray() : List.of(body)) {
                        System.out.println("[TrackCollector] " + e);
                        synchronized (mEvents) {
                            // An element that is not an object throws here, so the reply becomes
                            // 400, yet elements stored earlier in the same array stay.
                            mEvents.add(e.getAsJsonObject());
                            mEvents.notifyAll();
                        }
                    }
                } catch (RuntimeException e) {
                    // Malformed JSON from the parser also lands here as a runtime exception.
                    code = 400;
                }
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        mServer.start();
    }

    /** 上传地址，填给 uploadUrl */
    public String url() {
        // Any path is accepted, since the context is registered at the root.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/track";
    }

    /** 至今收到的、eid 为给定值的事件（eid 为 null 时返回全部） */
    public List<JsonObject> events(String eid) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (mEvents) {
            for (JsonObject e : mEvents) {
                // An event without eid only matches when eid is null.
                if (eid == null || (e.has("eid") && eid.equals(e.get("eid").getAsString()))) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    /** 最多等待 timeoutMs，直到收到 count 条该 eid 的事件，返回当时收到的这些事件 */
    public List<JsonObject> await(String eid, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mEvents) {
            List<JsonObject> got;
            // events() takes the same lock again, which is allowed because it is reentrant. For
            // example, with count 3 and timeout 500 ms, this returns as soon as three events
            // match, or at the deadline with however many arrived, possibly fewer.
            while ((got = events(eid)).size() < count && System.currentTimeMillis() < end) {
                // The floor of 1 ms avoids wait(0), which would block until notified.
                mEvents.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return got;
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    /** 单独运行：打印上传地址，之后打印收到的每条事件 */
    public static void main(String[] args) throws IOException {
        System.out.println("uploadUrl=" + new TrackCollector().url());
    }
}
