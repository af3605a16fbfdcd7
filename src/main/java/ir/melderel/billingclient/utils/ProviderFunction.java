/*
 * Supplies one of two values when invoked, chosen by selector: 0 gives a message containing the
 * Google ad id, and any other value gives a new SharedPreferencesHelper.
 */
package ir.melderel.billingclient.utils;

import kotlin.jvm.functions.Function0;

public final class ProviderFunction implements Function0 {
    // Chooses which value this function provides when invoked.
    public final int selector;

    public ProviderFunction(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return "adId initiated: " + GoogleAdIdUtil.INSTANCE.getAdId();
            default:
                return IdManager.createSharedPreferencesHelper();
        }
    }
}
