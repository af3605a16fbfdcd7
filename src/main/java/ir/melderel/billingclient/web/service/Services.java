/*
 * Contract for the billing web backend calls. initSdk, getPaymentUrl and getInvoice report through
 * onSuccess or onFailure callbacks. getSkusSync and consumeSync block and return the decoded
 * response.
 */
package ir.melderel.billingclient.web.service;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ir.melderel.billingclient.network.models.ErrorDto;
import ir.melderel.billingclient.web.models.ConsumeResponse;
import ir.melderel.billingclient.web.models.GetSkusResponse;
import ir.melderel.billingclient.web.models.InitSdkResponse;
import ir.melderel.billingclient.web.models.InvoiceResponse;
import ir.melderel.billingclient.web.models.PaymentUrlResponse;

import java.util.List;

public interface Services {
   void initSdk(String installId, Function1<? super InitSdkResponse, Unit> onSuccess, Function1<? super ErrorDto, Unit> onFailure);

   /**
    * developerPayload may be null in OkHttpServices; every other argument there is null-checked.
    */
   void getPaymentUrl(String baseUrl, String installId, String webSessionId, String callbackIntent, String packageName, String skuId, String developerPayload, Function1<? super PaymentUrlResponse, Unit> onSuccess, Function1<? super ErrorDto, Unit> onFailure);

   void getInvoice(String baseUrl, String installId, String webSessionId, String paymentId, Function1<? super InvoiceResponse, Unit> onSuccess, Function1<? super ErrorDto, Unit> onFailure);

   /**
    * includeDetails is a boxed Boolean and may be passed as null.
    */
   GetSkusResponse getSkusSync(String baseUrl, String installId, String packageName, List<String> skus, String type, Boolean includeDetails);

   /**
    * Returns the response directly, so the caller runs it on a thread that may block.
    */
   ConsumeResponse consumeSync(String baseUrl, String installId, String sdkSessionId, String paymentId, String packageName, String token, String skuId);
}
