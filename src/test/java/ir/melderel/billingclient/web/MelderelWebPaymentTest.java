package ir.melderel.billingclient.web;

import static ir.melderel.billingclient.BillingExampleTest.await;
import static ir.melderel.billingclient.BillingExampleTest.installBrowser;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import com.google.gson.JsonObject;
import ir.melderel.billingclient.network.models.ErrorDto;
import ir.melderel.billingclient.report.ReportManager;
import ir.melderel.billingclient.utils.IdManager;
import ir.melderel.billingclient.utils.Logger;
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity;
import ir.melderel.billingclient.web.activities.PaymentCallbackActivity;
import ir.melderel.billingclient.web.models.PurchaseData;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import standin.BillingServer;
import standin.ReportServer;

/** The web payment's rules: init's queue and retry, the payment tab, the callback deep link, dismissal, consume, skus. */
@RunWith(RobolectricTestRunner.class)
public class MelderelWebPaymentTest {
    Application app;
    /**
     * Every init and payment callback appends here: a tag plus its answer, "loading", "dismissed",
     * an ErrorDto or a PurchaseData.
     */
    final List<Object> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Availability is reset because one test turns the server off.
        BillingServer.start();
        BillingServer.setAvailable(true);
        app = RuntimeEnvironment.getApplication();
        installBrowser(app);
        IdManager.init(app);
        for (String name : new String[] {"initialized", "baseUrl"}) { // a fresh process: the SDK not yet initialized
            Field f = MelderelWebPayment.class.getDeclaredField(name);
            f.setAccessible(true);
            // The loop nulls baseUrl and sets initialized to false, choosing the value by field
            // name.
            f.set(null, name.equals("baseUrl") ? null : false);
        }
    }

    /**
     * Logs each answer as the tag followed by the success boolean or the error's HTTP status, for
     * example "a503" or "btrue".
     */
    void init(String tag) {
        MelderelWebPayment.init(app, 202, ok -> { events.add(tag + ok); return Unit.INSTANCE; },
                e -> { events.add(tag + e.getHttpStatusCode()); return Unit.INSTANCE; });
    }

    long count(String request) {
        return BillingServer.requests().stream().filter(request::equals).count();
    }

    @Test
    public void initAnswersQueuedCallersOnceAndCanBeRetried() throws Exception {
        // Reports at DEBUG with rate 100, so the init failure's report is sent. The wait below
        // makes sure the report service is ready first.
        ReportServer.start();
        ReportServer.configure("DEBUG", 100);
        Logger.clearDiagnostics();
        ReportManager.init(app, "ir.melderel.market");
        await(() -> Logger.INSTANCE.getDiagnostics().contains("reportService is initialized") ? true : null);
        // Reports already recorded, so the next report is found at this index.
        int reports = ReportServer.reports().size();
        // Paying before any successful init throws IllegalStateException.
        assertThrows(IllegalStateException.class, this::pay);
        long before = count("GET /api/v1/init");
        // With the server refusing, init a is answered with 503 and the failure is reported.
        BillingServer.setAvailable(false);
        init("a");
        assertEquals("a503", await(() -> events.isEmpty() ? null : events.get(0)));
        JsonObject sent = await(() -> ReportServer.reports().size() > reports ? ReportServer.reports().get(reports).body : null);
        assertEquals(503, sent.get("errorCode").getAsInt());
        assertTrue(sent.get("message").getAsString().startsWith("Web SDK init failed"));
        // A failed init leaves payment unusable, so paying still throws.
        assertThrows(IllegalStateException.class, this::pay);

        BillingServer.setAvailable(true);
        // b and c queue together and are answered by one request. d comes after success and is
        // answered without a request, so init reaches the server twice in all: a's failing try and
        // b's.
        init("b");
        init("c");
        // Waits until b and c are both answered before starting d.
        await(() -> events.size() == 3 ? true : null);
        init("d"); // answered at once, without a request
        assertEquals(Arrays.asList("a503", "btrue", "ctrue", "dtrue"), events);
        assertEquals(before + 2, count("GET /api/v1/init"));
    }

    @Test
    public void initAnswerWaitsForAnInitOnAnotherThread() throws Exception {
        // Thread info shows when the main thread is blocked on a lock that the other thread owns.
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long main = Thread.currentThread().getId();
        // Counted down once the other thread holds the class monitor, so the main thread starts
        // waiting only after that.
        CountDownLatch held = new CountDownLatch(1);
        boolean[] answeredMeanwhile = {false};
        init("a");
        // Holds the monitor and polls every 10 ms, up to 500 times, until an answer arrives or the
        // main thread is blocked on this thread's lock. It then records whether an answer got
        // through while it held the monitor.
        Thread other = new Thread(() -> {
            synchronized (MelderelWebPayment.class) { // the monitor an init() on this thread holds
                held.countDown();
                for (int i = 0; i < 500 && events.isEmpty()
                        && threads.getThreadInfo(main).getLockOwnerId() != Thread.currentThread().getId(); i++) {
                    LockSupport.parkNanos(10_000_000L);
                }
                answeredMeanwhile[0] = !events.isEmpty();
            }
        });
        other.start();
        held.await();
        // The answer is expected only after the other thread releases the monitor.
        assertEquals("atrue", await(() -> events.isEmpty() ? null : events.get(0)));
        other.join();
        assertFalse(answeredMeanwhile[0]);
    }

    /**
     * Each payment outcome lands in events: the purchase, a loading marker, the error, or a
     * dismissed marker.
     */
    void pay() {
        MelderelWebPayment.startWebPayment(app.getPackageName(), "gold", null,
                p -> { events.add(p); return Unit.INSTANCE; },
                () -> { events.add("loading"); return Unit.INSTANCE; },
                e -> { events.add(e); return Unit.INSTANCE; },
                () -> { events.add("dismissed"); return Unit.INSTANCE; });
    }

    /** startWebPayment: the payment URL in a custom tab under CustomTabLauncherActivity. */
    Activity payInTab() throws Exception {
        pay();
        Intent started = await(() -> { // past the tabs opened before
            // Drains the started intents and returns the first explicit one, skipping intents
            // without a component. Returning null keeps await polling.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                if (next.getComponent() != null) return next;
            return null;
        });
        assertEquals(CustomTabLauncherActivity.class.getName(), started.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(CustomTabLauncherActivity.class, started).create().get();
        // The launcher must start the tab for a result with request code 1001 and the payment URL
        // as its data.
        IntentForResult tab = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(1001, tab.requestCode);
        assertEquals(started.getStringExtra("url"), tab.intent.getDataString());
        assertTrue(tab.intent.getDataString().startsWith("https://iap.billing.example/pay/"));
        return launcher;
    }

    /**
     * The callback activity must finish at once, whatever link it is given.
     */
    void callback(String uri) {
        Activity a = Robolectric.buildActivity(PaymentCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get();
        assertTrue(a.isFinishing());
    }

    @Test
    public void paymentCallbackDismissalConsumeAndSkus() throws Exception {
        // Clearing after init's answer leaves only payment callbacks in events.
        init("i");
        await(() -> events.isEmpty() ? null : true);
        events.clear();

        Activity launcher = payInTab();
        String id = BillingServer.paymentIdOf(launcher.getIntent().getStringExtra("url"));
        String back = BillingServer.redirect(id);
        long invoices = count("GET /api/v1/purchases/" + id);
        // Three altered links (wrong path, wrong query key, wrong scheme) must not fetch the
        // purchase, and the request count proves it.
        callback(back.replace("/payment-callback", "/elsewhere"));
        callback(back.replace("sessionId=", "session="));
        callback(back.replace("billing-sdk:", "https:"));
        assertEquals(invoices, count("GET /api/v1/purchases/" + id));
        callback(back); // unpaid
        // An unpaid payment yields "loading" and then an ErrorDto with status 402.
        await(() -> events.size() == 2 ? true : null);
        assertEquals("loading", events.get(0));
        assertEquals(402, ((ErrorDto) events.get(1)).getHttpStatusCode());
        // A cancelled result after an answer has already come adds no dismissal.
        shadowOf(launcher).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(2, events.size()); // a result came, so no dismissal

        events.clear();
        launcher = payInTab();
        // With no answer yet, a cancel followed by paymentDismissCallback gives "dismissed" and
        // finishes the launcher.
        shadowOf(launcher).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        MelderelWebPayment.INSTANCE.paymentDismissCallback();
        assertEquals(Arrays.asList("dismissed"), events);
        assertTrue(launcher.isFinishing());

        events.clear();
        launcher = payInTab();
        id = BillingServer.paymentIdOf(launcher.getIntent().getStringExtra("url"));
        // Once the server marks the payment paid, the callback yields "loading" and then the
        // signed purchase.
        BillingServer.markPaid(id);
        callback(BillingServer.redirect(id));
        PurchaseData p = (PurchaseData) await(() -> events.size() == 2 ? events.get(1) : null);
        assertEquals("gold", p.getProductId());
        assertEquals(app.getPackageName(), p.getPackageName());
        assertFalse(p.getInvoiceResponse().getSignature().isEmpty());

        // Consuming with a sku other than gold throws IllegalArgumentException before any consume
        // request is made, so the count stays the same.
        long consumes = count("POST /api/v1/purchases/" + id + "/consume");
        assertThrows(IllegalArgumentException.class,
                () -> MelderelWebPayment.consumeSync(app.getPackageName(), p.getPurchaseToken(), "silver"));
        assertEquals(consumes, count("POST /api/v1/purchases/" + id + "/consume"));

        // The skus come back in the order they were asked for.
        assertEquals(Arrays.asList("gold", "silver"),
                MelderelWebPayment.getSkusSync(app.getPackageName(), Arrays.asList("gold", "silver"), "inapp", null).getSkus());
    }
}
