/*
 * Names the billing operations a report can concern; each SerializedName gives Gson the string
 * written to and read from JSON, so GET_SKUS appears as "GetSkus".
 */
package ir.melderel.billingclient.report.models;

import kotlin.enums.EnumEntries;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntriesKt;

public enum Method {
    @SerializedName("Connect")
    CONNECT,
    @SerializedName("GetPurchases")
    GET_PURCHASES,
    @SerializedName("GetSkus")
    GET_SKUS,
    @SerializedName("QueryInventory")
    QUERY_INVENTORY,
    @SerializedName("GetInvoice")
    GET_INVOICE,
    @SerializedName("Purchase")
    PURCHASE,
    @SerializedName("Consume")
    CONSUME;

    /**
     * Built once at class load, so getEntries returns the same list on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
