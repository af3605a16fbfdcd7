package ir.melderel.billingclient.util;

/**
 * The channel an IabHelper talks to the store through; each subclass is one channel, which
 * ExtensionsKt.getScenario maps to a report scenario.
 */
public abstract class IAB {
}
