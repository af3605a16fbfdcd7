// Stand-in for the SDK report API at https://sdk-report.melderel.ir that ReportManager calls (and
// errors.example, the default report URL): GET /v1/init answers the report config for the calling
// app, built from the request and the settings a test sets; a report POST is recorded.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ReportServer {
    public static final String HOST = "sdk-report.melderel.ir";
    public static final String DEFAULT_HOST = "errors.example";

    /** One recorded report: the headers the SDK sends and the JSON body. */
    public static final class Report {
        public final String path, installId, sessionId, appPackage;
        public final JsonObject body;

        Report(String path, String installId, String sessionId, String appPackage, JsonObject body) {
            this.path = path;
            this.installId = installId;
            this.sessionId = sessionId;
            this.appPackage = appPackage;
            this.body = body;
        }
    }

    private static final List<Report> REPORTS = new ArrayList<>();
    private static volatile String logLevel = "DEBUG";
    private static volatile int sampleRate = 100;

    private ReportServer() {
    }

    public static void start() throws Exception {
        StandInHttps.serve(HOST, ReportServer::handle);
        StandInHttps.serve(DEFAULT_HOST, ReportServer::handle);
    }

    /** The lowest level and the percentage of reports the next init config asks for. */
    public static void configure(String level, int rate) {
        logLevel = level;
        sampleRate = rate;
    }

    public static List<Report> reports() {
        synchronized (REPORTS) {
            return new ArrayList<>(REPORTS);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String appPackage = exchange.getRequestHeaders().getFirst("X-APP-PACKAGE");
        if (appPackage == null || exchange.getRequestHeaders().getFirst("X-SDK-VERSION") == null) {
            StandInHttps.reply(exchange, 400, "{\"message\":\"missing SDK headers\"}");
        } else if (method.equals("GET") && path.equals("/v1/init")) {
            JsonObject config = new JsonObject();
            config.addProperty("reportEnabled", true);
            config.addProperty("reportUrl", "https://" + HOST + "/v1/report/" + appPackage);
            config.addProperty("reportSampleRate", sampleRate);
            config.addProperty("reportLogLevel", logLevel);
            config.addProperty("includeStackTrace", true);
            StandInHttps.reply(exchange, 200, config.toString());
        } else if (method.equals("POST") && (path.startsWith("/v1/report") || path.startsWith("/sdk"))) {
            String installId = exchange.getRequestHeaders().getFirst("X-INSTALL-ID");
            JsonObject body = JsonParser.parseString(StandInHttps.body(exchange)).getAsJsonObject();
            if (installId == null || !body.has("errorCode")) {
                StandInHttps.reply(exchange, 400, "{\"message\":\"not a report\"}");
                return;
            }
            synchronized (REPORTS) {
                REPORTS.add(new Report(path, installId, exchange.getRequestHeaders().getFirst("X-SDK-SESSION-ID"), appPackage, body));
            }
            StandInHttps.reply(exchange, 200, "");
        } else {
            StandInHttps.reply(exchange, 404, "{\"message\":\"not found\"}");
        }
    }
}
