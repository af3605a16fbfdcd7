package ir.melderel.billingclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import ir.melderel.billingclient.network.models.ErrorDto;
import ir.melderel.billingclient.report.models.Method;
import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Inventory;
import ir.melderel.billingclient.util.Purchase;
import ir.melderel.billingclient.util.SkuDetails;
import ir.melderel.billingclient.web.models.PurchaseData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;
import kotlin.jvm.functions.Function0;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The invokers, the listener adapter and the runnables reach their targets. */
@RunWith(RobolectricTestRunner.class)
public class IabPiecesTest {
    /**
     * Values the listeners receive, in delivery order. JUnit builds a new instance for each test
     * method, so the list starts empty every time.
     */
    final List<Object> got = new ArrayList<>();
    /**
     * A success result (code 0) and a failure (code 6). The failure's text "broken" is what each
     * IabResultInvoker text must contain.
     */
    final IabResult ok = new IabResult(0, "fine");
    final IabResult failed = new IabResult(6, "broken");

    /** Each id reaches its own target, whose text carries the argument. */
    static void distinctTexts(int ids, String argument, IntFunction<Function0<?>> invoker) {
        // The set catches two ids that land on the same target: with ids = 4, four calls must give
        // four different strings.
        Set<Object> texts = new HashSet<>();
        for (int id = 0; id < ids; id++) {
            // The text is both the value checked and the message shown if the contains check
            // fails.
            String text = (String) invoker.apply(id).invoke();
            assertTrue(text, text.contains(argument));
            texts.add(text);
        }
        assertEquals(ids, texts.size());
    }

    @Test
    public void invokersReturnTheirTargetsLogText() {
        // With an empty argument the contains check passes for any text, so for the 22 no-argument
        // targets only distinctness is tested.
        distinctTexts(22, "", NoArgInvoker::new);
        distinctTexts(9, "gold", id -> new StringInvoker("gold", id));
        distinctTexts(4, "417", id -> new IntInvoker(417, id));
        distinctTexts(2, "CONSUME", id -> new MethodInvoker(Method.CONSUME, id));
        distinctTexts(4, "broken", id -> new IabResultInvoker(failed, id));
        // ErrorSkuInvoker is built with an error for id 0 and a SKU for id 1, and each text must
        // carry that object's content.
        assertTrue(((String) new ErrorSkuInvoker(0, new ErrorDto(502, "gateway")).invoke()).contains("gateway"));
        assertTrue(((String) new ErrorSkuInvoker(1, new SkuDetails("gem")).invoke()).contains("gem"));
    }

    @Test
    public void adapterAndRunnablesHandResultsToListeners() {
        Purchase purchase = new Purchase("gem", "token-1");
        Inventory inventory = new Inventory();
        // The casts pick which listener interface each lambda implements. Each adapter call then
        // adds one value to got.
        new IabListenerAdapter(new PurchaseFinishedTask(), (IabHelper.OnIabPurchaseFinishedListener) (r, p) -> got.add(p)).onIabPurchaseFinished(ok, purchase);
        new IabListenerAdapter(new ConsumeFinishedTask(), (IabHelper.OnConsumeFinishedListener) (p, r) -> got.add(r)).onConsumeFinished(purchase, ok);
        new IabListenerAdapter(new QueryInventoryTask(), (IabHelper.QueryInventoryFinishedListener) (r, i) -> got.add(i)).onQueryInventoryFinished(ok, inventory, Method.QUERY_INVENTORY);
        new IabListenerAdapter(Method.CONNECT, (IabHelper.CheckSetupListener) got::add).onIabSetupFinished(failed);
        // run() here delivers synchronously, so each setup result is in got as soon as run()
        // returns.
        new SetupFinishedRunnable(new InventorySetupTaskA(ok), got::add, 0).run();
        new SetupFinishedRunnable(new InventorySetupTaskB(failed), got::add, 1).run();
        IabHelper.InternalQueryInventoryFinishedListener query = (r, i, m) -> got.add(m);
        new InventoryConsumeRunnable(query, ok, inventory, Method.QUERY_INVENTORY, 0).run();
        // The expected order is the call order above: purchase, ok, inventory, failed, ok, failed,
        // QUERY_INVENTORY.
        assertEquals(Arrays.asList(purchase, ok, inventory, failed, ok, failed, Method.QUERY_INVENTORY), got);
    }

    @Test
    public void consumeRunnableConsumesThroughWebPaymentAndPostsEachOutcome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BillingExampleTest.initPayment(app);
        PurchaseData paid = BillingExampleTest.buyPaid(app, "gem", null);

        // token-2 is unknown to the server, which gives the failing outcome checked below.
        List<Purchase> purchases = Arrays.asList(new Purchase("gem", paid.getPurchaseToken()), new Purchase("other", "token-2"));
        IabHelper.OnConsumeFinishedListener listener = (p, r) -> got.add(p.getSku() + " " + r.getResponse());
        new InventoryConsumeRunnable(new IabHelper(app), purchases, listener, new Handler(Looper.getMainLooper()), 1).run();
        assertTrue(got.isEmpty()); // outcomes are posted on the handler
        // Idling the main looper runs the posted outcomes in the order they were posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The known token consumes with response 0. The unknown one ends with -1301, the code
        // ReportTest expects for an IOException.
        assertEquals(Arrays.asList("gem 0", "other -1301"), got);
    }
}
