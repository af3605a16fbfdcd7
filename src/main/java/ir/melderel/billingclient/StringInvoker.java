package ir.melderel.billingclient;

/**
 * Passes param to one of nine static calls. Ids 0 and 1 go to the setup tasks, 2 to 7 go to
 * IabHelper, and any other value goes to IabHelper.t.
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
        return InventorySetupTaskA.a(param);
      case 1:
        return InventorySetupTaskB.c(param);
      case 2:
        return IabHelper.F(param);
      case 3:
        return IabHelper.I(param);
      case 4:
        return IabHelper.b(param);
      case 5:
        return IabHelper.L(param);
      case 6:
        return IabHelper.A(param);
      case 7:
        return IabHelper.v(param);
      default:
        return IabHelper.t(param);
    }
  }
}
