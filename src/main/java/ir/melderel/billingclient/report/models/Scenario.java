/*
 * Lists the channels a billing flow can run through, serialized by Gson under each SerializedName,
 * so RECEIVER appears as "Receiver"; getEntries returns all four constants.
 */
package ir.melderel.billingclient.report.models;

import kotlin.enums.EnumEntries;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntriesKt;

public enum Scenario {
    @SerializedName("IPC")
    IPC,
    @SerializedName("Receiver")
    RECEIVER,
    @SerializedName("Web")
    WEB,
    @SerializedName("Unknown")
    UNKNOWN;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
