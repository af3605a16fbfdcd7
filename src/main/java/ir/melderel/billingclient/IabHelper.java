/*
 * Keeps only the app's package name and otherwise offers static helpers: listener interfaces for
 * setup, purchase, inventory and consume results, a setup check that logs a failure before handing
 * on the result, a consume loop that runs each consume on the calling thread and posts each
 * outcome to a Handler, and fixed or argument-built log texts. No instance state is shared beyond
 * packageName, which consumePurchases reads from the helper it is given.
 */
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
    /**
     * Each listener gets the result object alone or with the item it concerns; success is read
     * from IabResult.isSuccess, which means response 0.
     */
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

    /**
     * Read once at construction, so the helper keeps the package name string rather than the
     * Context; each consume sends it.
     */
    private final String packageName;

    public IabHelper(Context context) {
        this.packageName = context.getPackageName();
    }

    /** Setup finished for a method waiting on it: a failure is logged, then the listener is told. */
    static void notifySetupChecked(Method method, CheckSetupListener listener, IabResult result) {
        if (!result.isSuccess()) {
            Logger.e(new MethodInvoker(method, 1));
        }
        // Reached for success and failure alike, so the listener itself must check
        // result.isSuccess before going on.
        listener.onSetupChecked(result);
    }

    static void notifyQueryInventoryFinished(InternalQueryInventoryFinishedListener listener, IabResult result, Inventory inventory, Method method) {
        listener.onQueryInventoryFinished(result, inventory, method);
    }

    /**
     * Consumes each purchase through the web payment, on the calling thread, and posts each
     * outcome to the listener on handler.
     */
    static void consumePurchases(IabHelper helper, List<?> purchases, OnConsumeFinishedListener listener, Handler handler) {
        // An empty list posts nothing and the listener is never called; each element is cast to
        // Purchase, so any other element throws here and stops the loop after earlier outcomes
        // were already posted.
        for (Object item : purchases) {
            Purchase purchase = (Purchase) item;
            IabResult result;
            try {
                // Blocks the calling thread for each purchase; the try is per item, so one failed
                // consume still lets the rest run.
                MelderelWebPayment.consumeSync(helper.packageName, purchase.getToken(), purchase.getSku());
                result = new IabResult(0, "Successful consume of sku " + purchase.getSku());
            } catch (Exception e) {
                // The throwable is turned into a code and a message; e.g. code 6 with text "x" for
                // sku "gold" yields response 6 and "Error consuming sku gold: x".
                Pair<Integer, String> error = ErrorUtilsKt.errorDataFromThrowable(e);
                result = new IabResult(error.getFirst(), "Error consuming sku " + purchase.getSku() + ": " + error.getSecond());
            }
            // A final copy is needed because result is assigned in two branches and the lambda may
            // only capture effectively final locals.
            IabResult outcome = result;
            // Posting with no delay keeps callbacks on the handler's thread and in list order,
            // even though the consumes ran on the calling thread.
            handler.post(() -> listener.onConsumeFinished(purchase, outcome));
        }
    }

    // Log texts.
    static String startingSetupMessage() { return "Starting in-app billing setup."; }
    static String setupAlreadyDoneMessage() { return "In-app billing setup already done."; }
    static String serviceConnectedMessage() { return "Billing service connected."; }
    static String serviceDisconnectedMessage() { return "Billing service disconnected."; }
    static String serviceUnavailableMessage() { return "Billing service not available."; }
    static String broadcastUnavailableMessage() { return "Billing broadcast channel not available."; }
    static String disposingMessage() { return "Disposing IabHelper."; }
    static String disposedMessage() { return "IabHelper is disposed."; }
    static String queryingOwnedItemsMessage() { return "Querying owned items."; }
    static String queryingSkuDetailsMessage() { return "Querying sku details."; }
    static String queryInventoryFinishedMessage() { return "Querying inventory finished."; }
    static String launchingPurchaseFlowMessage() { return "Launching purchase flow."; }
    static String purchaseFlowFinishedMessage() { return "Purchase flow finished."; }
    static String purchaseCanceledMessage() { return "Purchase canceled."; }
    static String consumingPurchasesMessage() { return "Consuming purchases."; }
    static String consumingFinishedMessage() { return "Consuming finished."; }
    static String checkingSupportMessage() { return "Checking in-app billing support."; }
    static String notSupportedMessage() { return "In-app billing not supported."; }

    /**
     * Arguments are concatenated as given; a null sku prints as "null".
     */
    static String purchasingSkuMessage(String sku) { return "Purchasing sku: " + sku; }
    static String consumingSkuMessage(String sku) { return "Consuming sku: " + sku; }
    static String ownedSkuMessage(String sku) { return "Owned sku: " + sku; }
    static String skuDetailsRequestedMessage(String skus) { return "Sku details requested for: " + skus; }
    static String invalidSignatureMessage(String sku) { return "Purchase signature not valid for sku: " + sku; }
    static String billingPackageMessage(String packageName) { return "Billing through package: " + packageName; }
    static String unknownItemTypeMessage(String itemType) { return "Unknown item type: " + itemType; }

    /**
     * Codes are printed in decimal, e.g. 3 gives "Billing response code: 3".
     */
    static String responseCodeMessage(int response) { return "Billing response code: " + response; }
    static String unexpectedResponseTypeMessage(int type) { return "Unexpected type for response code: " + type; }
    static String ownedItemsMessage(int count) { return "Owned items: " + count; }

    static String setupNeededMessage(Method method) { return "Setup needed before " + method; }
    static String setupFailedMessage(Method method) { return "Setup failed before " + method; }

    static String webPaymentFailedMessage(ErrorDto error) { return "Web payment failed: " + error; }
    /**
     * Only the sku of details is logged, so details must not be null.
     */
    static String skuDetailsReceivedMessage(SkuDetails details) { return "Sku details received: " + details.getSku(); }
}
