package ir.melderel.billingclient;

import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Purchase;

/**
 * A consume waiting for its result; IabListenerAdapter hands the result to its listener.
 */
public final class ConsumeFinishedTask {
    static void notifyConsumeFinished(ConsumeFinishedTask task, IabHelper.OnConsumeFinishedListener listener, Purchase purchase, IabResult result) {
        listener.onConsumeFinished(purchase, result);
    }

    static String consumeFinishedMessage(IabResult result) { return "Consume finished: " + result; }
}
