package ir.melderel.billingclient.report;

import static ir.melderel.billingclient.BillingExampleTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import ir.melderel.billingclient.network.ErrorUtilsKt;
import ir.melderel.billingclient.network.models.ErrorDto;
import ir.melderel.billingclient.network.models.HttpException;
import ir.melderel.billingclient.network.models.InvalidJsonResponseException;
import ir.melderel.billingclient.report.models.LogLevel;
import ir.melderel.billingclient.report.models.Method;
import ir.melderel.billingclient.report.models.Scenario;
import ir.melderel.billingclient.util.BroadcastIAB;
import ir.melderel.billingclient.util.ServiceIAB;
import ir.melderel.billingclient.util.WebIAB;
import ir.melderel.billingclient.utils.ExtensionsKt;
import ir.melderel.billingclient.utils.IdManager;
import ir.melderel.billingclient.utils.Logger;
import java.io.IOException;
import kotlin.Pair;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ReportServer;

/** Error reports as the config asks, the diagnostics log, the ids, version codes, error mapping. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every report shares scenario, method, session id and host, so the one that gets sent can be
     * matched field by field; only code, message and level vary.
     */
    void report(int code, String message, LogLevel level) {
        ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.CONSUME, code, message, "session-1", "https://iap.billing.example/", level);
    }

    void initReports(String level, int rate) throws Exception {
        // Sets the level threshold and the sampling percent the server hands out. Clearing
        // diagnostics first lets the wait below see only this init's log line.
        ReportServer.configure(level, rate);
        Logger.clearDiagnostics();
        ReportManager.init(app, "ir.melderel.market");
        // await stops on any non-null value, so a missing line is mapped to null to keep polling.
        await(() -> Logger.INSTANCE.getDiagnostics().contains("reportService is initialized") ? true : null);
    }

    @Test
    public void reportsOnlyWhatTheConfigAsksFor() throws Exception {
        ReportServer.start();
        IdManager.init(app);
        // reportService is a static field of ReportManager. Nulling it by reflection makes the
        // first report below happen with no service.
        java.lang.reflect.Field service = ReportManager.class.getDeclaredField("reportService");
        service.setAccessible(true);
        service.set(null, null); // other tests in this JVM may have initialised it
        int before = ReportServer.reports().size();
        // No service exists yet, so this call is expected to send nothing.
        report(500, "before init", LogLevel.FATAL);
        initReports("WARN", 0);
        // A rate of 0 samples out every report, even a FATAL one.
        report(500, "sampled out", LogLevel.FATAL);
        initReports("WARN", 100);
        // With WARN and rate 100, codes 0 and -1005 are expected to be skipped even at FATAL, and
        // INFO is below WARN. Only the 503 ERROR is sent.
        report(0, "ok", LogLevel.FATAL);
        report(-1005, "canceled", LogLevel.FATAL);
        report(500, "below the level", LogLevel.INFO);
        report(503, "boom", LogLevel.ERROR);

        ReportServer.Report sent = await(() -> ReportServer.reports().size() > before ? ReportServer.reports().get(before) : null);
        // Gives any late report time to arrive, so the count check below would catch an extra one.
        Thread.sleep(300);
        assertEquals(before + 1, ReportServer.reports().size());
        // The path ends in the host app's package name. The install and session ids are checked
        // apart from the JSON body.
        assertEquals("/v1/report/" + app.getPackageName(), sent.path);
        assertEquals(IdManager.INSTANCE.getInstallId(), sent.installId);
        assertEquals("session-1", sent.sessionId);
        assertEquals(503, sent.body.get("errorCode").getAsInt());
        assertEquals("boom", sent.body.get("message").getAsString());
        // Method.CONSUME travels as the text "Consume".
        assertEquals("Consume", sent.body.get("method").getAsString());
        assertEquals("https://iap.billing.example/", sent.body.get("host").getAsString());
        assertEquals(IdManager.INSTANCE.getSdkSessionId(), sent.body.get("sdkSessionId").getAsString());
        // The stackTrace field carries the diagnostics log, which still holds the init line logged
        // earlier.
        assertTrue(sent.body.get("stackTrace").getAsString().contains("reportService is initialized"));
    }

    @Test
    public void loggerKeepsTheLast200AndSkipsVerbose() {
        // The diagnostics buffer is shared static state, so it is emptied first.
        Logger.clearDiagnostics();
        Logger.v(() -> "verbose line");
        for (int i = 0; i <= 200; i++) {
            int n = i;
            Logger.i(() -> "line " + n);
        }
        String diagnostics = Logger.INSTANCE.getDiagnostics();
        String[] lines = diagnostics.split("\n");
        assertEquals(200, lines.length);
        // Each stored line ends with ": " and its message; the prefix before that is not checked.
        assertTrue(lines[199].endsWith(": line 200"));
        assertFalse(diagnostics.contains(": line 0\n"));
        assertFalse(diagnostics.contains("verbose"));
    }

    @Test
    public void installIdStaysSessionIdIsNewEachInit() {
        // Calling init twice on the same app keeps the install id but gives a new SDK session id.
        IdManager.init(app);
        String install = IdManager.INSTANCE.getInstallId();
        String session = IdManager.INSTANCE.getSdkSessionId();
        IdManager.init(app);
        assertEquals(install, IdManager.INSTANCE.getInstallId());
        assertNotEquals(session, IdManager.INSTANCE.getSdkSessionId());
    }

    @Test
    public void versionCodesAndScenarios() {
        PackageInfo market = new PackageInfo();
        market.packageName = "ir.melderel.market";
        // The version code set here is read back. A package that is not installed yields -1
        // instead of an exception.
        market.setLongVersionCode(917);
        shadowOf(app.getPackageManager()).installPackage(market);
        assertEquals(917, ExtensionsKt.getAppVersionCodeSafe(app, "ir.melderel.market"));
        assertEquals(-1, ExtensionsKt.getAppVersionCodeSafe(app, "not.installed"));

        // Each IAB transport class maps to its own Scenario, and null maps to UNKNOWN.
        assertEquals(Scenario.IPC, ExtensionsKt.getScenario(new ServiceIAB()));
        assertEquals(Scenario.RECEIVER, ExtensionsKt.getScenario(new BroadcastIAB()));
        assertEquals(Scenario.WEB, ExtensionsKt.getScenario(new WebIAB()));
        assertEquals(Scenario.UNKNOWN, ExtensionsKt.getScenario(null));
    }

    @Test
    public void failuresMapToErrorCodes() {
        Request request = new Request.Builder().url("https://iap.billing.example/api").build();
        // The builder is reused, and only the message changes between the two builds.
        Response.Builder response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(404);
        // The message is trimmed and appended after a colon. An empty message leaves just "HTTP
        // 404".
        assertEquals(new ErrorDto(404, "HTTP 404: Not Found"), ErrorUtilsKt.errorFromHttp(response.message(" Not Found ").build()));
        assertEquals(new ErrorDto(404, "HTTP 404"), ErrorUtilsKt.errorFromHttp(response.message("").build()));

        // Even a blank message maps to the fixed text "Invalid JSON response": code 0 in the
        // ErrorDto form, -1300 in the pair form.
        InvalidJsonResponseException badJson = new InvalidJsonResponseException(" ", null);
        assertEquals(new ErrorDto(0, "Invalid JSON response"), ErrorUtilsKt.errorFromThrowable(badJson));
        assertEquals(new Pair<>(-1300, "Invalid JSON response"), ErrorUtilsKt.errorDataFromThrowable(badJson));
        // The inner message is trimmed. errorFromThrowable reports code 0, while
        // errorDataFromThrowable keeps the 502.
        HttpException http = new HttpException(new ErrorDto(502, " gateway "));
        assertEquals(new ErrorDto(0, "gateway"), ErrorUtilsKt.errorFromThrowable(http));
        assertEquals(new Pair<>(502, "gateway"), ErrorUtilsKt.errorDataFromThrowable(http));
        IOException io = new IOException();
        // Any other throwable, here an IOException with no message, gives -1301 with its
        // toString() as the message.
        assertEquals(new Pair<>(-1301, io.toString()), ErrorUtilsKt.errorDataFromThrowable(io));
    }
}
