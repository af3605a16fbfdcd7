/*
 * Gson-parsed reply to a consume call with a numeric code, a message key and translated message
 * text.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class ConsumeResponse(
    @SerializedName("code")
    val code: Int,

    @SerializedName("messageCode")
    val messageCode: String,

    @SerializedName("translatedMessage")
    val translatedMessage: String
)
