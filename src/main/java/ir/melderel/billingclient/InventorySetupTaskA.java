/*
 * Wraps the result of a finished setup so it can be handed on later, unchanged, to a setup
 * listener, and supplies three log texts.
 */
package ir.melderel.billingclient;

import ir.melderel.billingclient.util.IabResult;

/**
 * A finished setup on the store's billing service; SetupFinishedRunnable hands its result on.
 */
public final class InventorySetupTaskA {
    final IabResult result;

    public InventorySetupTaskA(IabResult result) {
        this.result = result;
    }

    /**
     * The stored result is passed as is, so the listener sees the very object the task was built
     * with, success or failure.
     */
    static void notifySetupFinished(InventorySetupTaskA task, IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(task.result);
    }

    static String bindingMessage(String packageName) { return "Binding to billing service of " + packageName; }
    static String setupFinishedMessage() { return "Billing service setup finished."; }
    static String setupStartedMessage() { return "Billing service setup started."; }
}
