package ir.melderel.billingclient.util;

/**
 * An owned item: its sku and the purchase token a consume sends.
 */
public final class Purchase {
    private final String sku;
    private final String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
