/*
 * Builds a ProductDetails for a one-time in-app product by passing the package-private constructor
 * a JSON string, with the id reused as productId, name and title, and with fixed token values. For
 * example, of("gems", 990000, "EUR", "€0.99") gives priceAmountMicros 990000 and the title "gems
 * (Flying Fever)".
 */
package com.android.billingclient.api;

/** Test helper: lives in the billing package to reach the package-private ProductDetails(String). */
public final class TestProductDetails
{
    public static ProductDetails of(String id, long micros, String currency, String formatted) throws org.json.JSONException
    {
        // Arguments go into the JSON unescaped, so they must not contain quotes or backslashes.
        return new ProductDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"title\":\"" + id + " (Flying Fever)\","
                + "\"name\":\"" + id + "\",\"description\":\"A pack\",\"skuDetailsToken\":\"sdt\","
                + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"" + currency + "\","
                + "\"formattedPrice\":\"" + formatted + "\",\"offerIdToken\":\"oit\"}}");
    }
}
