package ir.melderel.billingclient;

/**
 * Passes param to one of nine static calls. Ids 0 and 1 go to the setup tasks, 2 to 7 go to
 * IabHelper, and any other value goes to IabHelper.unknownItemTypeMessage.
 */
public final class StringInvoker implements kotlin.jvm.functions.Function0 {

  public final String param;
  public final int opType;

  public StringInvoker(String param, int id) {
    this.opType = id;
    this.param = param;
  }

  @Override
  public Object invoke() {
    switch (opType) {
      case 0:
        return InventorySetupTaskA.bindingMessage(param);
      case 1:
        return InventorySetupTaskB.broadcastSentMessage(param);
      case 2:
        return IabHelper.purchasingSkuMessage(param);
      case 3:
        return IabHelper.consumingSkuMessage(param);
      case 4:
        return IabHelper.ownedSkuMessage(param);
      case 5:
        return IabHelper.skuDetailsRequestedMessage(param);
      case 6:
        return IabHelper.invalidSignatureMessage(param);
      case 7:
        return IabHelper.billingPackageMessage(param);
      default:
        return IabHelper.unknownItemTypeMessage(param);
    }
  }
}
