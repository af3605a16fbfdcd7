package ir.melderel.billingclient.util;

/**
 * The owned purchases and sku details a query returns; the listeners only pass it on.
 */
public final class Inventory {
}
