/*
 * Tests MainActivity's billing flow against BillingClient, whose static products and purchases
 * lists the tests fill. Purchases are JSON strings signed with a generated RSA key pair, so
 * GoogleBilling's signature check passes only when the matching public key is passed in. The tests
 * cover loading owned purchases once billing is ready, buying and acknowledging, errors shown as
 * toasts, and Security.verifyPurchase on its own.
 */
package com.bridalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.telberix.billing.GoogleBilling;
import com.telberix.billing.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Static so the slow 2048-bit key generation runs only in the first test's setUp; both pairs
     * are made together.
     */
    private static KeyPair keys;
    private static KeyPair otherKeys;
    /**
     * Base64 of the X.509 encoding, the form Security.verifyPurchase decodes.
     */
    private String publicKey;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            otherKeys = generator.generateKeyPair();
        }
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // The lists are static, so clearing them stops one test's products and purchases from
        // reaching the next.
        BillingClient.products.clear();
        BillingClient.purchases.clear();
    }

    /**
     * Uses the same algorithm and UTF-8 bytes as Security.verifyPurchase, so a signature made with
     * keys.getPrivate verifies against publicKey.
     */
    private static String sign(String data, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /**
     * The signature covers exactly this JSON; product X gets purchase token token-X.
     */
    private static Purchase purchase(String productId, PrivateKey key, boolean acknowledged) throws Exception {
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId + "\"}";
        return new Purchase(json, sign(json, key), "token-" + productId, "GPA.1",
                Collections.singletonList(productId), Purchase.PurchaseState.PURCHASED, acknowledged);
    }

    /**
     * Runs the tasks posted to the main looper, where billing callbacks and toasts are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownedPurchasesLoadOnceBillingIsInitialized() throws Exception {
        // Only created, not resumed, so no state receiver is registered; the activity's own
        // billing uses the app's license key.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Premium and the ETA option are stored before idling, so the assertions can see the load
        // clear them.
        Settings.setPremium(activity, Collections.singleton(SettingsBilling.PREMIUM_VERSION));
        Settings.setShowEta(activity, true);
        idle();
        // The stand-in store owns nothing: not premium, and the premium-only options are reset.
        assertFalse(Settings.isPremium(activity));
        assertFalse(Settings.getShowEta(activity));

        BillingClient.purchases.add(purchase(SettingsBilling.PREMIUM_VERSION, keys.getPrivate(), true));
        // A billing object with the test public key loads the owned, acknowledged purchase on idle
        // and stores premium through the activity's callbacks.
        activity.billing = new GoogleBilling(activity, publicKey, activity);
        idle();
        assertTrue(Settings.isPremium(activity));
    }

    @Test
    public void buyingVerifiesAcknowledgesAndShowsPremium() throws Exception {
        // setup runs create, start and resume, so refresh runs and the receiver is registered.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.billing = new GoogleBilling(activity, publicKey, activity);
        idle();
        BillingClient.products.add(new SkuDetails(SettingsBilling.PREMIUM_VERSION, "Premium", "1.99"));
        Purchase bought = purchase(SettingsBilling.PREMIUM_VERSION, keys.getPrivate(), false);
        // The purchase starts unacknowledged; the test expects the buy flow to verify and
        // acknowledge it.
        BillingClient.purchases.add(bought);

        activity.findViewById(R.id.buy).performClick();
        idle();

        assertTrue(bought.isAcknowledged());
        assertTrue(Settings.isPremium(activity));
        // The refresh after the reload hides the buy button and enables the premium-only switches.
        assertEquals(View.GONE, activity.findViewById(R.id.buy).getVisibility());
        assertTrue(activity.findViewById(R.id.show_eta).isEnabled());
    }

    @Test
    public void billingErrorsReachTheScreen() throws Exception {
        // Added before the activity starts, so the activity's own billing finds it during its
        // first load.
        BillingClient.purchases.add(purchase(SettingsBilling.PREMIUM_VERSION, keys.getPrivate(), true));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The placeholder key verifies no purchase.
        assertEquals("Invalid signature.", ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isPremium(activity));

        BillingClient.purchases.clear();
        // Signed with the other pair, so the check against publicKey fails although both keys are
        // valid.
        BillingClient.purchases.add(purchase(SettingsBilling.PREMIUM_VERSION, otherKeys.getPrivate(), true));
        // Clears earlier toasts so the next assertion sees only this load's message.
        ShadowToast.reset();
        new GoogleBilling(activity, publicKey, activity).loadOwnedPurchases(activity, SettingsBilling.getAllProductIds(), (owned, pending, buyable) -> {});
        idle();
        assertEquals("Invalid signature.", ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.isPremium(activity));

        BillingClient.purchases.clear();
        GoogleBilling billing = new GoogleBilling(activity, publicKey, activity);
        // Called right after construction without idling, so the client's setup has not run yet.
        billing.purchase(activity, SettingsBilling.PREMIUM_VERSION);
        idle();
        assertEquals("Billing client was not yet initialized.", ShadowToast.getTextOfLatestToast());

        // The client is set up and the product listed, but no purchase is queued, so the flow ends
        // with the cancel message.
        BillingClient.products.add(new SkuDetails(SettingsBilling.PREMIUM_VERSION, "Premium", "1.99"));
        billing.purchase(activity, SettingsBilling.PREMIUM_VERSION);
        idle();
        assertEquals("User canceled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyPurchaseAcceptsOnlyTheMatchingKeyAndSignature() throws Exception {
        String json = "{\"productId\":\"theme5\"}";
        String signature = sign(json, keys.getPrivate());

        assertTrue(Security.verifyPurchase(json, signature, publicKey));
        // One trailing space changes the signed bytes, so the signature no longer matches.
        assertFalse(Security.verifyPurchase(json + " ", signature, publicKey));
        assertFalse(Security.verifyPurchase(json, sign(json, otherKeys.getPrivate()), publicKey));
        // The app's license key does not match the generated signature.
        assertFalse(Security.verifyPurchase(json, signature, SettingsBilling.GOOGLE_BILLING_LICENSE_KEY));
        // An empty signature is rejected by the early check before any decoding.
        assertFalse(Security.verifyPurchase(json, "", publicKey));
        assertFalse(Security.verifyPurchase("", signature, publicKey));
    }
}
