/*
 * Packs a deferred call with four captured arguments into a Runnable. When opType is 0, run
 * reports a finished inventory query to its internal listener with the result, inventory and
 * Method. Any other id runs consumePurchases with the helper, the purchase list, the consume
 * listener and the Handler. The four Object fields are cast only in run, so a wrong argument shows
 * up there as ClassCastException, not at construction.
 */
package ir.melderel.billingclient;

import android.os.Handler;

import ir.melderel.billingclient.report.models.Method;
import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Inventory;

import java.util.List;

public final class InventoryConsumeRunnable implements Runnable {
    public final Object target;
    public final Object param1;
    public final Object param2;
    public final Object param3;
    public final int opType;

    /**
     * The arguments a1 to a4 fill target and param1 to param3 in order, and the id comes last.
     */
    public InventoryConsumeRunnable(Object a1, Object a2, Object a3, Object a4, int id) {
        this.opType = id;
        this.target = a1;
        this.param1 = a2;
        this.param2 = a3;
        this.param3 = a4;
    }

    @Override
    public void run() {
        switch (opType) {
            case 0:
                IabHelper.notifyQueryInventoryFinished(
                        (IabHelper.InternalQueryInventoryFinishedListener) target,
                        (IabResult) param1,
                        (Inventory) param2,
                        (Method) param3
                );
                break;
            default:
                IabHelper.consumePurchases(
                        (IabHelper) target,
                        (List) param1,
                        (IabHelper.OnConsumeFinishedListener) param2,
                        (Handler) param3
                );
                break;
        }
    }
}
