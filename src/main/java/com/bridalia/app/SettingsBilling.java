/*
 * Lists the in-app product ids and turns owned purchases into the premium state kept by Settings.
 * setPurchasesToSettings gathers the owned ids into a set, dropping duplicates, and passes it to
 * Settings.setPremium. Owning any single product, even one theme, therefore makes isPremium true,
 * and an empty list clears the premium-only options.
 */
package com.bridalia.app;

import android.app.Activity;

import com.telberix.billing.SimpleBilling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsBilling {

    public static final String PREMIUM_VERSION = "premium_version";
    public static final String THEME = "theme";
    public static final int THEME_COUNT = 21;

    public static List<String> getAllProductIds() {
        final List<String> productIds = new ArrayList<>();

        // Produces "theme2" through "theme21"; together with PREMIUM_VERSION that is 21 ids, and
        // theme 1, the default active id, is not among them.
        for (int i = 2; i <= THEME_COUNT; i++) {
            productIds.add(THEME + String.valueOf(i));
        }
        productIds.add(PREMIUM_VERSION);

        return productIds;
    }

    public static final String GOOGLE_BILLING_LICENSE_KEY = // PUT YOUR MERCHANT KEY HERE
                                            "YOUR_GOOGLE_BILLING_LICENSE_KEY";

    public static void setPurchasesToSettings(final Activity activity, List<SimpleBilling.OwnedProduct> products) {
        Set<String> productIds = new HashSet<>();
        for (SimpleBilling.OwnedProduct product : products) {
            productIds.add(product.productId);
        }
        Settings.setPremium(activity, productIds);
    }
}
