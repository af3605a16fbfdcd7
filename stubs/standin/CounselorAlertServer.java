// Stand-in for the counselor alert server (https://api.mentorapp.example/v1/device/counselor-alert):
// answers {"latest": ...} for the token in X-Obsanor-Notice from what was posted for it, 401 for an
// unknown token, 503 while made unavailable.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CounselorAlertServer {
    public static final String HOST = "api.mentorapp.example";
    private static final Object NONE = new Object();
    private static final Map<String, Object> LATEST = new ConcurrentHashMap<>();
    /** Requests the server has seen (any token). */
    public static final AtomicInteger requests = new AtomicInteger();
    public static volatile boolean unavailable;

    private CounselorAlertServer() {
    }

    /** Serves the host and forgets every token, the request count and the 503 switch. */
    public static void start() throws Exception {
        LATEST.clear();
        requests.set(0);
        unavailable = false;
        StandInHttps.serve(HOST, CounselorAlertServer::handle);
    }

    /** Makes latest (null for none) the newest notice for token. */
    public static void post(String token, String latest) {
        LATEST.put(token, latest == null ? NONE : latest);
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        requests.incrementAndGet();
        if (!exchange.getRequestURI().getPath().equals("/v1/device/counselor-alert")) {
            StandInHttps.reply(exchange, 404, "{}");
            return;
        }
        if (!exchange.getRequestMethod().equals("GET")) {
            StandInHttps.reply(exchange, 405, "{}");
            return;
        }
        if (unavailable) {
            StandInHttps.reply(exchange, 503, "{}");
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("X-Obsanor-Notice");
        Object latest = token == null ? null : LATEST.get(token);
        if (latest == null) {
            StandInHttps.reply(exchange, 401, "{\"error\":\"unknown token\"}");
            return;
        }
        StandInHttps.reply(exchange, 200, "{\"latest\":" + new Gson().toJson(latest == NONE ? null : latest) + "}");
    }
}
