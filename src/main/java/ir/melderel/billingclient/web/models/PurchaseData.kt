/*
 * Holds one purchase record as Gson reads it from JSON, each property bound to its @SerializedName
 * key; invoiceResponse is the only var, so it can be reassigned after parsing.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class PurchaseData(
    @SerializedName("invoiceResponse") var invoiceResponse: InvoiceResponse,
    @SerializedName("orderId") val orderId: String,
    @SerializedName("packageName") val packageName: String,
    @SerializedName("productId") val productId: String,
    @SerializedName("purchaseTime") val purchaseTime: Long,
    @SerializedName("developerPayload") val developerPayload: String?,
    @SerializedName("purchaseToken") val purchaseToken: String,
    @SerializedName("purchaseState") val purchaseState: Int,
    @SerializedName("autoRenew") val autoRenew: Boolean
)
