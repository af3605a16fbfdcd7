package ir.melderel.billingclient;

/**
 * Selects one of 22 no-argument static calls by opType. Ids 0 to 20 map one to one, and every
 * other value, including negatives, falls through to IabHelper.J.
 */
public final class NoArgInvoker implements kotlin.jvm.functions.Function0 {

  public final int opType;

  public NoArgInvoker(int id) {
    this.opType = id;
  }

  @Override
  public Object invoke() {
    // Renumbering a case silently changes the call made by every creator passing that id.
    switch (opType) {
      case 0: return InventorySetupTaskA.d();
      case 1: return InventorySetupTaskA.b();
      case 2: return InventorySetupTaskB.a();
      case 3: return ResultTaskA.a();
      case 4: return IabHelper.H();
      case 5: return IabHelper.n();
      case 6:
        return IabHelper.f();
      case 7:
        return IabHelper.B();
      case 8:
        return IabHelper.C();
      case 9:
        return IabHelper.k();
      case 10:
        return IabHelper.l();
      case 11:
        return IabHelper.M();
      case 12:
        return IabHelper.i();
      case 13:
        return IabHelper.j();
      case 14:
        return IabHelper.D();
      case 15:
        return IabHelper.a();
      case 16:
        return IabHelper.g();
      case 17:
        return IabHelper.E();
      case 18:
        return IabHelper.z();
      case 19:
        return IabHelper.p();
      case 20:
        return IabHelper.d();
      default:
        return IabHelper.J();
    }
  }
}
