/*
 * Feeds CustomStore the billing library's callbacks by hand, with products and purchases built in
 * the test, and checks the price strings, the purchase queue and the engine calls that follow. It
 * covers price strings per currency, buying with and without a known product, and a validation
 * queue where each token is queued once and consumed on either verdict.
 */
package com.obvovel.flyingfever;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.TestProductDetails;
import com.seldera.gear.GearHost;

import engine.EngineCalls;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store as the billing library calls it (without Google Play the real client never connects). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    /**
     * The same token fills the order id and purchaseToken, and it is the value later passed to
     * OnPurchaseValidated and OnPurchaseRejected.
     */
    private static Purchase purchase(String product, String token) throws Exception
    {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.obvovel.flyingfever\",\"productId\":\"" + product + "\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"quantity\":1,\"acknowledged\":false}", "sig");
    }

    @Test
    public void pricesFollowTheCurrencyAndReachTheEngine() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        CustomStore store = (CustomStore) activity.getStore();
        EngineCalls.clear();
        // Prices are in micros, so 2990000 is 2.99. The expected CHF price has a plain space where
        // the library string has U+00A0.
        store.onProductDetailsResponse(OK, QueryProductDetailsResult.create(List.of(
                TestProductDetails.of("fuel_pack", 2990000, "USD", "$2.99"),
                TestProductDetails.of("gold_pack", 2990000, "CHF", "CHF\u00a02.99")), Collections.emptyList()));
        assertEquals("$2.99", Store.getProductById("fuel_pack").priceString);
        assertEquals("CHF 2.99", Store.getProductById("gold_pack").priceString);
        EngineCalls.await("engine: Store.onPricesRefreshed()");
    }

    @Test
    public void buyingSignsInAndNeedsAKnownProduct() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        CustomStore store = (CustomStore) activity.getStore();
        // An unknown product returns false, yet a sign-in screen has still been started for
        // result.
        assertFalse(store.Buy("unknown_pack"));
        // the sign-in screen as play-services-auth builds it on a device without Google Play
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(signIn.getAction(), signIn.getAction().startsWith("com.google.android.gms.auth."));
        // Adding straight to products makes the product known without a query.
        store.products.add(TestProductDetails.of("fuel_pack", 990000, "EUR", "0,99 \u20ac"));
        // the library can't show its purchase screen without Google Play
        assertFalse(store.Buy("fuel_pack"));
    }

    @Test
    public void paidPurchasesAreValidatedOnceThenConsumed() throws Exception
    {
        MainActivity activity = AppHost.start().get();
        CustomStore store = (CustomStore) activity.getStore();
        store.createInappProduct("fuel_pack", "USD", "$0.99", 0.99f, "", "Fuel", "Fuel pack", "Fuel", 990000);
        EngineCalls.clear();

        // The same token delivered twice is queued once, and the queue is handed to the engine for
        // validation.
        store.onPurchasesUpdated(OK, List.of(purchase("fuel_pack", "tok-1")));
        store.onPurchasesUpdated(OK, List.of(purchase("fuel_pack", "tok-1")));
        assertEquals("queued once", 1, store.purchasesQueue.size());
        EngineCalls.await("engine: Store.ValidatePurchasesWithGCS(ArrayList)");

        // a purchase of a product the store doesn't know yet waits until the product is created
        store.onQueryPurchasesResponse(OK, List.of(purchase("gem_pack", "tok-2")));
        assertEquals(1, store.purchasesQueue.size());
        store.createInappProduct("gem_pack", "USD", "$1.99", 1.99f, "", "Gems", "Gem pack", "Gems", 1990000);
        assertEquals(2, store.purchasesQueue.size());

        // the game validates the first and rejects the second: both are consumed
        store.OnPurchaseValidated("tok-1");
        EngineCalls.await("engine: Store.SendBuyEvent(\"fuel_pack\"");
        assertEquals(1, store.purchasesQueue.size());
        store.OnPurchaseRejected("tok-2");
        assertEquals(0, store.purchasesQueue.size());
        assertEquals(2, EngineCalls.count("engine: Store.SendBuyEvent("));
    }
}
