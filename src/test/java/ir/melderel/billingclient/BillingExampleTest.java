package ir.melderel.billingclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import ir.melderel.billingclient.utils.IdManager;
import ir.melderel.billingclient.web.MelderelWebPayment;
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity;
import ir.melderel.billingclient.web.activities.PaymentCallbackActivity;
import ir.melderel.billingclient.web.models.ConsumeResponse;
import ir.melderel.billingclient.web.models.PurchaseData;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import standin.BillingServer;

/** The README's example: buy "gold" in a custom tab, get the purchase, consume it. */
@RunWith(RobolectricTestRunner.class)
public class BillingExampleTest {
    @Test
    public void buyAndConsume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(true, initPayment(app));

        PurchaseData purchase = buyPaid(app, "gold", "user-42");
        assertEquals("gold", purchase.getProductId());
        assertEquals("user-42", purchase.getDeveloperPayload());

        ConsumeResponse consumed = MelderelWebPayment.consumeSync(app.getPackageName(), purchase.getPurchaseToken(), "gold");
        assertEquals(200, consumed.getCode());
    }

    /**
     * Starts the billing stand-in on a device with a browser, then initialises the library as an app
     * does and waits for its answer: whether custom tabs are there.
     */
    public static Boolean initPayment(Application app) throws Exception {
        BillingServer.start();
        installBrowser(app);
        IdManager.init(app);
        List<Boolean> ready = new ArrayList<>();
        MelderelWebPayment.init(app, 202, tabs -> { ready.add(tabs); return Unit.INSTANCE; }, error -> Unit.INSTANCE);
        return await(() -> ready.isEmpty() ? null : ready.get(0));
    }

    /**
     * Buys sku as a user does: the payment URL opens in the custom tab, the user pays (the test marks
     * the payment paid) and the page sends the browser back to the app's deep link.
     */
    public static PurchaseData buyPaid(Application app, String sku, String payload) throws InterruptedException {
        List<PurchaseData> bought = new ArrayList<>();
        MelderelWebPayment.startWebPayment(app.getPackageName(), sku, payload,
                purchase -> { bought.add(purchase); return Unit.INSTANCE; },
                () -> Unit.INSTANCE, error -> Unit.INSTANCE, () -> Unit.INSTANCE);
        Intent tab = await(() -> shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(CustomTabLauncherActivity.class, tab).create();
        String paymentId = BillingServer.paymentIdOf(tab.getStringExtra("url"));
        BillingServer.markPaid(paymentId);
        Uri back = Uri.parse(BillingServer.redirect(paymentId));
        Robolectric.buildActivity(PaymentCallbackActivity.class, new Intent(Intent.ACTION_VIEW, back)).create();
        return await(() -> bought.isEmpty() ? null : bought.get(0));
    }

    /** A browser with custom-tab support, as a device has. */
    public static void installBrowser(Application app) {
        ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(chrome);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(chrome, filter);
    }

    /** Runs the main looper until the answer posted from the network thread is there. */
    public static <T> T await(Supplier<T> answer) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = answer.get();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("no answer");
    }
}
