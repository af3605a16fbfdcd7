/*
 * Gson-parsed reply that holds the payment URL string.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class PaymentUrlResponse(
    @SerializedName("url")
    val url: String
)
