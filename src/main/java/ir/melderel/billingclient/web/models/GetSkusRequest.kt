/*
 * Gson request body for SKUs of one type; by Gson's default, a null allSkus is left out.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class GetSkusRequest(
    @SerializedName("skus")
    val skus: List<String>,

    @SerializedName("type")
    val type: String,

    @SerializedName("allSkus")
    val allSkus: Boolean?
)
