package ir.melderel.billingclient.report.models;

import enums.EnumEntries;

import serialization.SerializedName;

import util.ReminderScheduler;

/**
 * The annotation value is the serialized form, so it can differ from the constant name.
 */
public enum Scenario {
    @SerializedName("IPC")
    IPC,
    @SerializedName("Receiver")
    RECEIVER,
    @SerializedName("Web")
    WEB,
    @SerializedName("Unknown")
    UNKNOWN;

    private static final EnumEntries ENTRIES = ReminderScheduler.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
