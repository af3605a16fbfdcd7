package ir.melderel.billingclient;

import ir.melderel.billingclient.util.IabResult;

/**
 * A finished setup on the store's broadcast channel; SetupFinishedRunnable hands its result on.
 */
public final class InventorySetupTaskB {
    final IabResult result;

    public InventorySetupTaskB(IabResult result) {
        this.result = result;
    }

    static void notifySetupFinished(InventorySetupTaskB task, IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(task.result);
    }

    static String setupStartedMessage() { return "Billing broadcast setup started."; }
    static String broadcastSentMessage(String packageName) { return "Billing broadcast sent to " + packageName; }
}
