package ir.melderel.billingclient.util;

/**
 * Billing through the store's bound billing service (IPC).
 */
public final class ServiceIAB extends IAB {
}
