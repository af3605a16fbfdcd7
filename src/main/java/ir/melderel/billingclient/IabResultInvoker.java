/*
 * Wraps an IabResult and defers turning it into a message. invoke hands the same result to the
 * task chosen by opType, so no message is built until the function is invoked.
 */
package ir.melderel.billingclient;

import ir.melderel.billingclient.util.IabResult;

public final class IabResultInvoker implements kotlin.jvm.functions.Function0 {

  public final IabResult result;
  public final int opType;

  /**
   * The result comes first and the id second, the reverse of ErrorSkuInvoker's constructor order.
   */
  public IabResultInvoker(IabResult result, int id) {
    this.opType = id;
    this.result = result;
  }

  @Override
  public Object invoke() {
    // Ids 0 to 2 pick a task. Any other value, not only 3, reaches ConsumeFinishedTask.consumeFinishedMessage after the
    // switch.
    switch (opType) {
      case 0:
        return ResultTaskA.requestFinishedMessage(result);
      case 1:
        return PurchaseFinishedTask.purchaseFinishedMessage(result);
      case 2:
        return QueryInventoryTask.queryInventoryFinishedMessage(result);
    }
    return ConsumeFinishedTask.consumeFinishedMessage(result);
  }
}
