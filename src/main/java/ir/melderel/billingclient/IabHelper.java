package ir.melderel.billingclient;

import android.content.Context;
import android.os.Handler;

import ir.melderel.billingclient.network.ErrorUtilsKt;
import ir.melderel.billingclient.network.models.ErrorDto;
import ir.melderel.billingclient.report.models.Method;
import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Inventory;
import ir.melderel.billingclient.util.Purchase;
import ir.melderel.billingclient.util.SkuDetails;
import ir.melderel.billingclient.utils.Logger;
import ir.melderel.billingclient.web.MelderelWebPayment;

import java.util.List;

import kotlin.Pair;

/**
 * In-app billing helper. Its static members are what the invokers, runnables and listener adapter
 * call: the log texts built from their argument, and the hand-off of a result to a listener.
 */
public final class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** A query's result together with the method that asked for it. */
    public interface InternalQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory, Method method);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Told the setup result before a method that needs setup goes on. */
    public interface CheckSetupListener {
        void onSetupChecked(IabResult result);
    }

    private final String packageName;

    public IabHelper(Context context) {
        this.packageName = context.getPackageName();
    }

    /** Setup finished for a method waiting on it: a failure is logged, then the listener is told. */
    static void o(Method method, CheckSetupListener listener, IabResult result) {
        if (!result.isSuccess()) {
            Logger.e(new MethodInvoker(method, 1));
        }
        listener.onSetupChecked(result);
    }

    static void N(InternalQueryInventoryFinishedListener listener, IabResult result, Inventory inventory, Method method) {
        listener.onQueryInventoryFinished(result, inventory, method);
    }

    /**
     * Consumes each purchase through the web payment, on the calling thread, and posts each
     * outcome to the listener on handler.
     */
    static void m(IabHelper helper, List<?> purchases, OnConsumeFinishedListener listener, Handler handler) {
        for (Object item : purchases) {
            Purchase purchase = (Purchase) item;
            IabResult result;
            try {
                MelderelWebPayment.consumeSync(helper.packageName, purchase.getToken(), purchase.getSku());
                result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
            } catch (Exception e) {
                Pair<Integer, String> error = ErrorUtilsKt.errorDataFromThrowable(e);
                result = new IabResult(error.getFirst(), "Error consuming sku " + purchase.getSku() + ": " + error.getSecond());
            }
            IabResult outcome = result;
            handler.post(() -> listener.onConsumeFinished(purchase, outcome));
        }
    }

    // Log texts.
    static String H() { return "Starting in-app billing setup."; }
    static String n() { return "In-app billing setup already done."; }
    static String f() { return "Billing service connected."; }
    static String B() { return "Billing service disconnected."; }
    static String C() { return "Billing service not available."; }
    static String k() { return "Billing broadcast channel not available."; }
    static String l() { return "Disposing IabHelper."; }
    static String M() { return "IabHelper is disposed."; }
    static String i() { return "Querying owned items."; }
    static String j() { return "Querying sku details."; }
    static String D() { return "Querying inventory finished."; }
    static String a() { return "Launching purchase flow."; }
    static String g() { return "Purchase flow finished."; }
    static String E() { return "Purchase canceled."; }
    static String z() { return "Consuming purchases."; }
    static String p() { return "Consuming finished."; }
    static String d() { return "Checking in-app billing support."; }
    static String J() { return "In-app billing not supported."; }

    static String F(String sku) { return "Purchasing sku: " + sku; }
    static String I(String sku) { return "Consuming sku: " + sku; }
    static String b(String sku) { return "Owned sku: " + sku; }
    static String L(String skus) { return "Sku details requested for: " + skus; }
    static String A(String sku) { return "Purchase signature not valid for sku: " + sku; }
    static String v(String packageName) { return "Billing through package: " + packageName; }
    static String t(String itemType) { return "Unknown item type: " + itemType; }

    static String K(int response) { return "Billing response code: " + response; }
    static String q(int type) { return "Unexpected type for response code: " + type; }
    static String x(int count) { return "Owned items: " + count; }

    static String e(Method method) { return "Setup needed before " + method; }
    static String r(Method method) { return "Setup failed before " + method; }

    static String y(ErrorDto error) { return "Web payment failed: " + error; }
    static String c(SkuDetails details) { return "Sku details received: " + details.getSku(); }
}
