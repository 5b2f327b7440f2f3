/* Part of the billing stand-in (see IabHelper): the SKU details and purchases that a query found (none here). */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;

public class Inventory {
    HashMap<String, SkuDetails> skuMap = new HashMap<>();
    HashMap<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }
}
