package ir.melderel.billingclient.util;

/**
 * Details of a product as the store lists it.
 */
public final class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
