package ir.melderel.billingclient.web.models

import H2.b_2

/**
 * invoiceResponse is the only mutable field; developerPayload is the only one declared nullable.
 */
data class PurchaseData(
    @b_2("invoiceResponse") var invoiceResponse: InvoiceResponse,
    @b_2("orderId") val orderId: String,
    @b_2("packageName") val packageName: String,
    @b_2("productId") val productId: String,
    @b_2("purchaseTime") val purchaseTime: Long,
    @b_2("developerPayload") val developerPayload: String?,
    @b_2("purchaseToken") val purchaseToken: String,
    @b_2("purchaseState") val purchaseState: Int,
    @b_2("autoRenew") val autoRenew: Boolean
)
