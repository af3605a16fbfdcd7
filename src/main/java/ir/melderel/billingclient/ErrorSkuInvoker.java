/*
 * Defers building a log message until invoke runs: opType 0 casts target to ErrorDto for the
 * web-payment failure text, and any other id casts it to SkuDetails, so a mismatched target throws
 * ClassCastException there.
 */
package ir.melderel.billingclient;

import ir.melderel.billingclient.network.models.ErrorDto;
import ir.melderel.billingclient.util.SkuDetails;

public final class ErrorSkuInvoker implements kotlin.jvm.functions.Function0 {

  public final Object target;
  public final int opType;

  public ErrorSkuInvoker(int id, Object target) {
    this.opType = id;
    this.target = target;
  }

  @Override
  public Object invoke() {
    switch (opType) {
      case 0:
        return IabHelper.webPaymentFailedMessage((ErrorDto) target);
      default:
        return IabHelper.skuDetailsReceivedMessage((SkuDetails) target);
    }
  }
}
