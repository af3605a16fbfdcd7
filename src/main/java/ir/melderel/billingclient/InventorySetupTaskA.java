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

    static void c(InventorySetupTaskA task, IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(task.result);
    }

    static String a(String packageName) { return "Binding to billing service of " + packageName; }
    static String b() { return "Billing service setup finished."; }
    static String d() { return "Billing service setup started."; }
}
