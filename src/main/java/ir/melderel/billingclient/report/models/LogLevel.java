/*
 * Five severity levels from DEBUG to FATAL, with getEntries returning a list of them that is built
 * once from values().
 */
package ir.melderel.billingclient.report.models;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
