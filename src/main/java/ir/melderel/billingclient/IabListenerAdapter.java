/*
 * One object can act as the setup, purchase, inventory-query and consume listener. Each callback
 * casts target and param to the types its static handler needs and passes them on with the
 * callback's own arguments. Which callbacks an instance can safely receive depends on what it
 * captured: setup needs a Method and a CheckSetupListener, while the other three each need their
 * own task and listener. Any other pairing fails with ClassCastException only when that callback
 * fires.
 */
package ir.melderel.billingclient;

import ir.melderel.billingclient.report.models.Method;
import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Inventory;
import ir.melderel.billingclient.util.Purchase;

/**
 * Listener adapter that forwards each callback to a static handler together with its two captured values.
 */
public final class IabListenerAdapter
    implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.InternalQueryInventoryFinishedListener,
        IabHelper.OnConsumeFinishedListener {

  public final Object target;
  public final Object param;

  public IabListenerAdapter(Object target, Object param) {
    this.target = target;
    this.param = param;
  }

  @Override
  public void onIabSetupFinished(IabResult result) {
    IabHelper.notifySetupChecked((Method) target, (IabHelper.CheckSetupListener) param, result);
  }

  @Override
  public void onQueryInventoryFinished(
      IabResult result, Inventory inventory, Method method) {
    // The extra Method argument of the internal query callback is forwarded unchanged after the
    // inventory.
    QueryInventoryTask.notifyQueryInventoryFinished(
        (QueryInventoryTask) target,
        (IabHelper.QueryInventoryFinishedListener) param,
        result,
        inventory,
        method
    );
  }

  @Override
  public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    PurchaseFinishedTask.notifyPurchaseFinished((PurchaseFinishedTask)target, (IabHelper.OnIabPurchaseFinishedListener)param, result, purchase);
  }

  @Override
  public void onConsumeFinished(Purchase purchase, IabResult result) {
    // Purchase comes before result here, in the same order as the callback's own parameters.
    ConsumeFinishedTask.notifyConsumeFinished(
        (ConsumeFinishedTask) target,
        (IabHelper.OnConsumeFinishedListener) param,
        purchase,
        result
    );
  }
}
