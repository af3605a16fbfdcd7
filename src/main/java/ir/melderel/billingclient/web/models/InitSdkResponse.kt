/*
 * Gson-parsed initialization reply that carries a single base URL string.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class InitSdkResponse(
    @SerializedName("baseUrl")
    val baseUrl: String
)
