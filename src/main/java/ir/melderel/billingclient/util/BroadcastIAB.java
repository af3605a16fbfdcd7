package ir.melderel.billingclient.util;

/**
 * Billing through broadcasts to and from the store app.
 */
public final class BroadcastIAB extends IAB {
}
