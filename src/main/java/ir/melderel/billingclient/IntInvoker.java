package ir.melderel.billingclient;

public final class IntInvoker implements kotlin.jvm.functions.Function0 {

  public final int param;
  public final int opType;

  public IntInvoker(int param, int id) {
    this.opType = id;
    this.param = param;
  }

  @Override
  public Object invoke() {
    // Id 0 goes to ResultTaskA and ids 1 and 2 go to IabHelper. Any other value falls through to
    // IabHelper.ownedItemsMessage.
    switch (opType) {
      case 0:
        return ResultTaskA.responseCodeMessage(param);
      case 1:
        return IabHelper.responseCodeMessage(param);
      case 2:
        return IabHelper.unexpectedResponseTypeMessage(param);
    }
    return IabHelper.ownedItemsMessage(param);
  }
}
