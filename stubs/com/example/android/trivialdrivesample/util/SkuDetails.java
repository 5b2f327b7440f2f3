/* Part of the billing stand-in (see IabHelper): a product's details in the store. */
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    String price = "";

    public String getPrice() {
        return price;
    }
}
