/*
 * Gson-parsed list of SKU strings returned by a SKU query.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class GetSkusResponse(
    @SerializedName("skus")
    val skus: List<String>
)
