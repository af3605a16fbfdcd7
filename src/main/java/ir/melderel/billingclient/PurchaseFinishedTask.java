package ir.melderel.billingclient;

import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Purchase;

/**
 * A purchase flow waiting for its result; IabListenerAdapter hands the result to its listener.
 */
public final class PurchaseFinishedTask {
    static void notifyPurchaseFinished(PurchaseFinishedTask task, IabHelper.OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        listener.onIabPurchaseFinished(result, purchase);
    }

    static String purchaseFinishedMessage(IabResult result) { return "Purchase finished: " + result; }
}
