/*
 * Gson-parsed reply that pairs an invoice string with its signature string.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class InvoiceResponse(
    @SerializedName("invoice")
    val invoice: String,

    @SerializedName("signature")
    val signature: String
)
