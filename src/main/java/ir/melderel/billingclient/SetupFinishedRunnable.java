/*
 * Runnable that reports a finished setup to listener through one of two setup tasks. opType 0
 * casts target to InventorySetupTaskA and any other id casts it to InventorySetupTaskB, so target
 * must match the id or run throws ClassCastException.
 */
package ir.melderel.billingclient;

public final class SetupFinishedRunnable implements Runnable {

  public final Object target;
  public final IabHelper.OnIabSetupFinishedListener listener;
  public final int opType;

  public SetupFinishedRunnable(Object target, IabHelper.OnIabSetupFinishedListener listener, int id) {
    this.opType = id;
    this.target = target;
    this.listener = listener;
  }

  @Override
  public void run() {
    switch (opType) {
      case 0:
        InventorySetupTaskA.notifySetupFinished((InventorySetupTaskA) target, listener);
        break;
      default:
        InventorySetupTaskB.notifySetupFinished((InventorySetupTaskB) target, listener);
        break;
    }
  }
}
