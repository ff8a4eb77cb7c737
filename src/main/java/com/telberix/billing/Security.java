/*
 * Verifies a purchase by decoding the Base64 key into an RSA public key and checking the Base64
 * signature over the UTF-8 bytes of the signed data with SHA1withRSA.
 */
package com.telberix.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signed data against the app's Base64 X.509 RSA public key.
 */
public class Security {

    public static boolean verifyPurchase(String signedData, String signature, String base64PublicKey) {
        // Null or empty input is rejected before any decoding.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("navigationwear", "Security: " + e.getMessage());
            return false;
        }
    }
}
