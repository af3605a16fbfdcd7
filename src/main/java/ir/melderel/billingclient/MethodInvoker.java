package ir.melderel.billingclient;

import ir.melderel.billingclient.report.models.Method;

/**
 * Defers a static call on a Method. opType 0 selects setupNeededMessage and any other value
 * selects setupFailedMessage.
 */
public final class MethodInvoker implements kotlin.jvm.functions.Function0 {

  public final Method method;
  public final int opType;

  public MethodInvoker(Method method, int id) {
    this.opType = id;
    this.method = method;
  }

  @Override
  public Object invoke() {
    switch (opType) {
      case 0:
        return IabHelper.setupNeededMessage(method);
      default:
        return IabHelper.setupFailedMessage(method);
    }
  }
}
