/* Part of the billing stand-in (see IabHelper): with no store key here, no purchase verifies. */
package com.example.android.trivialdrivesample.util;

public class Security {

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        return false;
    }
}
