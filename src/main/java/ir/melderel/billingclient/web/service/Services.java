package ir.melderel.billingclient.web.service;

import functions.SingleArgFunction;

import ir.melderel.billingclient.web.models.ConsumeResponse;
import ir.melderel.billingclient.web.models.GetSkusResponse;

import java.util.List;

/**
 * Async methods report only through onSuccess and onFailure. The *Sync methods return the response
 * directly, and in OkHttpServices their exceptions reach the caller.
 */
public interface Services {
   void initSdk(String installId, SingleArgFunction onSuccess, SingleArgFunction onFailure);

   void getPaymentUrl(String baseUrl, String installId, String webSessionId, String callbackIntent, String packageName, String skuId, String developerPayload, SingleArgFunction onSuccess, SingleArgFunction onFailure);

   void getInvoice(String baseUrl, String installId, String webSessionId, String paymentId, SingleArgFunction onSuccess, SingleArgFunction onFailure);

   GetSkusResponse getSkusSync(String baseUrl, String installId, String packageName, List<String> skus, String type, Boolean includeDetails);

   ConsumeResponse consumeSync(String baseUrl, String installId, String sdkSessionId, String paymentId, String packageName, String token, String skuId);
}
