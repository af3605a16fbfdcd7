/*
 * Gson request body naming the package, the purchase token and the SKU to consume.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class ConsumeRequest(
    @SerializedName("packageName")
    val packageName: String,

    @SerializedName("token")
    val token: String,

    @SerializedName("skuId")
    val skuId: String
)
