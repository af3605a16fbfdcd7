package ir.melderel.billingclient;

import ir.melderel.billingclient.report.models.Method;
import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Inventory;

/**
 * An inventory query waiting for its result; IabListenerAdapter hands the result to its listener.
 */
public final class QueryInventoryTask {
    static void notifyQueryInventoryFinished(QueryInventoryTask task, IabHelper.QueryInventoryFinishedListener listener, IabResult result, Inventory inventory, Method method) {
        listener.onQueryInventoryFinished(result, inventory);
    }

    static String queryInventoryFinishedMessage(IabResult result) { return "Query inventory finished: " + result; }
}
