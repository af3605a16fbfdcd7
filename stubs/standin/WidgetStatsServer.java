// Stand-in for the widget stats server (https://widget.obsanor.example) that the widget's stats refresh
// calls: a GET carrying a ticket in X-Obsanor-Widget gets that ticket's stats for today, or 401.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetStatsServer {
    public static final String HOST = "widget.obsanor.example";
    /** Verified study seconds of the last seven days (today last) by ticket. */
    private static final Map<String, int[]> TICKETS = new ConcurrentHashMap<>();
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    private WidgetStatsServer() {
    }

    /** Serves the host from now on. */
    public static void start() throws Exception {
        StandInHttps.serve(HOST, WidgetStatsServer::handle);
    }

    /** Lets ticket in, with the seven days' seconds (oldest first) the server holds for it. */
    public static void register(String ticket, int... seconds) {
        TICKETS.put(ticket, seconds.clone());
    }

    /** Forgets every ticket and the request count. */
    public static void reset() {
        TICKETS.clear();
        REQUESTS.set(0);
    }

    /** How many requests reached the server. */
    public static int requests() {
        return REQUESTS.get();
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        REQUESTS.incrementAndGet();
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInHttps.reply(exchange, 405, "{\"error\":\"method\"}");
            return;
        }
        String ticket = exchange.getRequestHeaders().getFirst("X-Obsanor-Widget");
        int[] seconds = ticket == null ? null : TICKETS.get(ticket);
        if (seconds == null) {
            StandInHttps.reply(exchange, 401, "{\"error\":\"ticket\"}");
            return;
        }
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        int total = 0;
        int streak = 0;
        boolean running = true;
        JSONArray days = new JSONArray();
        for (int i = 0; i < seconds.length; i++) {
            days.put(seconds[i]);
            total += seconds[i];
            int back = seconds[seconds.length - 1 - i];
            if (running && back > 0) {
                streak++;
            } else {
                running = false;
            }
        }
        // The rank is this ticket's place among all registered tickets by the week's seconds.
        int rank = 1;
        for (int[] other : TICKETS.values()) {
            int sum = 0;
            for (int value : other) {
                sum += value;
            }
            if (sum > total) {
                rank++;
            }
        }
        JSONObject stats = new JSONObject();
        try {
            stats.put("date", day.format(new Date(now))).put("observedAt", now).put("seconds", days)
                    .put("streak", streak).put("capped", streak == seconds.length).put("xp", total / 60).put("rank", rank);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        StandInHttps.reply(exchange, 200, stats.toString());
    }
}
