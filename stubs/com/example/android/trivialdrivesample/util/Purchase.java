/* Part of the billing stand-in (see IabHelper): a purchase of a product. */
package com.example.android.trivialdrivesample.util;

public class Purchase {
    String sku = "";
    String developerPayload = "";

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
