/*
 * Implements billing on Google Play with the Play Billing client and reports every outcome through
 * the Billing base callbacks. The constructor connects the client and signals OnReady or OnError.
 * GetProducts caches SkuDetails as ProductAndroid objects, whose Purchase method launches the
 * purchase flow. The client then calls onPurchasesUpdated, which wraps each paid purchase in a
 * PurchasedProductAndroid and reports it with OnPurchased. GetPurchasedProducts reports paid but
 * unacknowledged purchases the same way, and Finish consumes a purchase by its token.
 */
package com.seldera.gear;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android in-app Billing handling.
 */
@Keep
public class BillingAndroid extends Billing implements PurchasesUpdatedListener
{
    /**
     * Separate from the base class's instance field. The constructor sets it and Release clears
     * it.
     */
    private static BillingAndroid instance = null;
    private final BillingClient billingClient;
    /**
     * Keyed by SKU and only ever added to, so it holds every product seen by any GetProducts call.
     */
    private final HashMap<String, ProductAndroid> products = new HashMap<String, ProductAndroid>();
    private final Activity activity;
    private Map<String, Boolean> skus = null;

    public BillingAndroid()
    {
        // The activity comes from GearActivity and is given to the client builder and to every
        // purchase flow.
        activity = GearActivity.getInstance();

        // Registering this object as the listener sends every purchase-flow result to
        // onPurchasesUpdated. enablePendingPurchases lets the library deliver pending purchases,
        // which that method skips until they are paid.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected()
            {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Setup is asynchronous, so callers learn that billing is ready only from OnReady
                // or OnError.
                if(billingResult.getResponseCode() != BillingResponseCode.OK)
                {
                    Log.w("Gear", "Could not enable billing: " + billingResult.getDebugMessage());
                    OnError(billingResult.getDebugMessage());
                }
                else
                {
                    OnReady();
                }
            }
        });
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Skips Release when the static reference has already been cleared.
        if(instance != null)
        {
            instance.Release();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        switch (billingResult.getResponseCode())
        {
            case BillingResponseCode.OK:
                // A null purchase list is treated as empty, so the loop below runs unchanged.
                if(purchases == null)
                {
                    purchases = new ArrayList<Purchase>();
                }
                for(Purchase purchase : purchases)
                {
                    if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    {
                        // Pending purchases are reported once they have been paid for
                        continue;
                    }
                    // Each paid purchase is reported at once through ProcessPurchase, which calls
                    // OnPurchased and so raises the restored count.
                    PurchasedProductAndroid product = new PurchasedProductAndroid(purchase);
                    product.ProcessPurchase(true);
                }
            // Drop through
            case BillingResponseCode.USER_CANCELED:
                OnCanceled();
                break;
            default:
                // Any response code other than OK and USER_CANCELED is logged and passed on as its
                // debug message.
                Log.w("Gear", "Purchase error: " + billingResult.getDebugMessage());
                // Handle any other error codes.
                OnError(billingResult.getDebugMessage());
        }
    }

    public void Release()
    {
        instance = null;
    }

    @Override
    public void GetProducts(Map<String, Boolean> skus)
    {
        // Only the keys of skus go into the request as the SKU list. The map itself is kept in the
        // skus field.
        this.skus = skus;
        ArrayList<String> skuList = new ArrayList<String>(skus.keySet());

        SkuDetailsParams.Builder getSkusRequest = SkuDetailsParams.newBuilder();
        // Only one-time products of type INAPP are requested.
        getSkusRequest.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(getSkusRequest.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if(billingResult.getResponseCode() != BillingResponseCode.OK)
                        {
                            Log.w("Gear", "Could not get products: " + billingResult.getDebugMessage());
                            OnError(billingResult.getDebugMessage());
                        }
                        else
                        {
                            for(SkuDetails skuDetails : skuDetailsList)
                            {
                                ProductAndroid product = new ProductAndroid(skuDetails);
                                products.put(skuDetails.getSku(), product);
                            }

                            // Sends every cached product, including those from earlier calls, not
                            // only this response. For example, a call for A and then a call for B
                            // reports both A and B the second time.
                            OnProductsUpdated(products.values().toArray(new Product[products.size()]));
                        }
                    }
                });
    }

    @Override
    public void GetPurchasedProducts()
    {
        // Resets the counter that OnPurchased raises for each purchase the query below reports.
        restored = 0;
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),
            (billingResult, purchases) -> {
                if(billingResult.getResponseCode() == BillingResponseCode.OK)
                {
                    for (Purchase purchase : purchases)
                    {
                        // Acknowledged purchases are skipped, so only paid purchases still
                        // awaiting acknowledgement are reported again.
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                !purchase.isAcknowledged())
                        {
                            // Report purchases that have not been acknowledged yet
                            PurchasedProductAndroid product = new PurchasedProductAndroid(purchase);
                            product.ProcessPurchase(true);
                        }
                    }
                }
            });
        OnRestoreCompleted();
    }

    // Deprecated method
    @Override
    public Object GetInAppBillingService()
    {
        // Always throws. GetBillingClient returns the client object.
        throw new RuntimeException("GetInAppBillingService is deprecated");
    }

    @Keep
    public Object GetBillingClient()
    {
        return billingClient;
    }

    public final class ProductAndroid implements Product
    {
        private final SkuDetails skuDetails;

        public ProductAndroid(SkuDetails skuDetails)
        {
            this.skuDetails = skuDetails;
        }

        @Override
        public String Sku()
        {
            return skuDetails.getSku();
        }

        @Override
        public String Title()
        {
            return skuDetails.getTitle();
        }

        @Override
        public String Description()
        {
            return skuDetails.getDescription();
        }

        @Override
        public String Price()
        {
            return skuDetails.getPrice();
        }

        private String OriginalType()
        {
            return skuDetails.getType();
        }

        @Override
        public int Type()
        {
            // Maps the string type to an int: INAPP gives 1, SUBS gives 16 and any other string
            // gives 0.
            switch(OriginalType())
            {
                case BillingClient.SkuType.INAPP:
                    return 1;
                case BillingClient.SkuType.SUBS:
                    return 16;
            }
            return 0;
        }

        @Override
        public boolean Purchase()
        {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // The flow's result is not returned here but delivered later to onPurchasesUpdated.
            // This method returns true whatever launchBillingFlow reports.
            billingClient.launchBillingFlow(activity, billingFlowParams);
            return true;
        }
    }

    public final class PurchasedProductAndroid implements PurchasedProduct
    {
        private final Purchase purchase;

        public PurchasedProductAndroid(Purchase purchase)
        {
            this.purchase = purchase;
        }

        @Override
        public String Id()
        {
            return purchase.getOrderId();
        }

        @Override
        public Product Product()
        {
            // Looks up the products map that GetProducts fills. The result is null when no entry
            // matches Sku(), for example before any GetProducts response has arrived.
            return (Product) products.get(Sku());
        }

        @Override
        public void Finish()
        {
            // Consuming by purchase token finishes the purchase. A failed consume is only logged,
            // and nothing is reported through the Billing callbacks.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(Token()).build();

            ConsumeResponseListener listener = new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken)
                {
                    // Check billingResult
                    if(billingResult.getResponseCode() != BillingResponseCode.OK)
                    {
                        Log.w("Gear", "In-app consumption error: " + billingResult.getDebugMessage());
                    }
                    // Else assume correct - nothing left to do
                }
            };
            billingClient.consumeAsync(consumeParams, listener);
        }

        public String Sku()
        {
            return purchase.getPurchaseToken();
        }

        public String Token()
        {
            return purchase.getPurchaseToken();
        }

        /**
         * Reports this object through OnPurchased, which also raises the restored count.
         */
        public void ProcessPurchase(boolean sendCallback)
        {
            // Keep purchase for when the caller calls finish
            OnPurchased(this);
        }
    }
}
