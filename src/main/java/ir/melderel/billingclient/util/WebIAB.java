package ir.melderel.billingclient.util;

/**
 * Billing through the web payment (MelderelWebPayment).
 */
public final class WebIAB extends IAB {
}
