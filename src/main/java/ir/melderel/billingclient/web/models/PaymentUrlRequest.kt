/*
 * Gson request body asking for a payment URL for one SKU, with a callback intent; by Gson's
 * default, a null developerPayload is omitted.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class PaymentUrlRequest(
    @SerializedName("callbackIntent")
    val callbackIntent: String,
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("skuId")
    val skuId: String,
    @SerializedName("developerPayload")
    val developerPayload: String?
)
