/*
 * Builds a parameterless Function0 whose invoke returns the result of one fixed static call. The
 * only state is the id, so instances with equal ids call the same method. Ids 0 to 2 reach the two
 * inventory setup tasks, id 3 reaches ResultTaskA, and ids 4 to 20 reach IabHelper.
 */
package ir.melderel.billingclient;

/**
 * Selects one of 22 no-argument static calls by opType. Ids 0 to 20 map one to one, and every
 * other value, including negatives, falls through to IabHelper.notSupportedMessage.
 */
public final class NoArgInvoker implements kotlin.jvm.functions.Function0 {

  /**
   * Final and set once in the constructor, so a given instance always dispatches to the same
   * method.
   */
  public final int opType;

  public NoArgInvoker(int id) {
    this.opType = id;
  }

  @Override
  public Object invoke() {
    // Example: id 9 returns IabHelper.broadcastUnavailableMessage(), while id 21 lands in default,
    // as any id outside 0 to 20 does.
    switch (opType) {
      case 0: return InventorySetupTaskA.setupStartedMessage();
      case 1: return InventorySetupTaskA.setupFinishedMessage();
      case 2: return InventorySetupTaskB.setupStartedMessage();
      case 3: return ResultTaskA.requestSentMessage();
      case 4: return IabHelper.startingSetupMessage();
      case 5: return IabHelper.setupAlreadyDoneMessage();
      case 6:
        return IabHelper.serviceConnectedMessage();
      case 7:
        return IabHelper.serviceDisconnectedMessage();
      case 8:
        return IabHelper.serviceUnavailableMessage();
      case 9:
        return IabHelper.broadcastUnavailableMessage();
      case 10:
        return IabHelper.disposingMessage();
      case 11:
        return IabHelper.disposedMessage();
      case 12:
        return IabHelper.queryingOwnedItemsMessage();
      case 13:
        return IabHelper.queryingSkuDetailsMessage();
      case 14:
        return IabHelper.queryInventoryFinishedMessage();
      case 15:
        return IabHelper.launchingPurchaseFlowMessage();
      case 16:
        return IabHelper.purchaseFlowFinishedMessage();
      case 17:
        return IabHelper.purchaseCanceledMessage();
      case 18:
        return IabHelper.consumingPurchasesMessage();
      case 19:
        return IabHelper.consumingFinishedMessage();
      case 20:
        return IabHelper.checkingSupportMessage();
      default:
        return IabHelper.notSupportedMessage();
    }
  }
}
