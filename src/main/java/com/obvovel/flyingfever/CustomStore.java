/*
 * Connects the game's store layer to the Play Billing library for one-time in-app products, and
 * also keeps the activity window in immersive fullscreen and forwards lifecycle calls to a
 * GoogleApi helper. Create builds the billing client and starts the connection; a successful setup
 * then triggers a batched price query, a query of owned purchases and a price refresh on the
 * activity. Product details responses become InappProduct entries through createInappProduct and
 * are also kept in products, so that Buy can launch the purchase flow. Purchases that are
 * purchased but not yet acknowledged are matched against storeProducts, described in a small JSON
 * string and passed to ValidatePurchase; on the query path, purchases whose product is not known
 * yet are parked and retried in OnInappCreated. The game later calls consumePurchase with a token,
 * which consumes the head of purchasesQueue and reports the sale through SendBuyEvent.
 */
package com.obvovel.flyingfever;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleObserver;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.seldera.gear.GameLoop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * One instance receives every billing callback it needs: purchase updates, connection state,
 * purchase queries, product details, consume results and acknowledge results.
 */
public class CustomStore extends Store implements LifecycleObserver, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, BillingClientStateListener, PurchasesResponseListener, ConsumeResponseListener, ProductDetailsResponseListener {

    private final String TAG = "CustomeStore_V5_Android";
    /**
     * Created in Create; OnStart, OnResume, OnStop, onActivityResult and onSaveInstanceState all
     * dereference it, so they rely on Create having run first.
     */
    private GoogleApi googleApi = null;
    /**
     * Null until Create runs; isStoreResponded checks for null before asking isReady.
     */
    BillingClient billingClient = null;
    /**
     * Raw ProductDetails from every successful details response, appended batch by batch; Buy
     * needs these objects, not InappProduct, to build the billing flow parameters.
     */
    List<ProductDetails> products = new ArrayList<>();
    /**
     * Purchases that are purchased and unacknowledged but whose product id was not yet in
     * storeProducts; the contains check keeps a purchase from being added twice, and
     * OnInappCreated drains entries once they validate.
     */
    List<Purchase> pendingPurchaseToAcknowledge = new ArrayList<>();

    public CustomStore(MainActivity activity) {
        super(activity);
    }

    /**
     * Result of consumeAsync from consumePurchase. OK needs nothing more, ITEM_ALREADY_OWNED
     * triggers refreshPendingTransactions, and every other code is only logged; the log line
     * reuses the acknowledge prefix, so both callbacks look alike in the log.
     */
    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG,"acknowledgePurchase callback " + getError(responseCode) + " msg " + debugMessage);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                break;
            default:
                Log.d(TAG, "onConsumeResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                refreshPendingTransactions();
                break;
        }
    }

    /**
     * Shared by the purchase query path and OnInappCreated. Returns true only when the purchase is
     * PURCHASED, not yet acknowledged and its first product id matches a storeProducts entry,
     * after handing it to ValidatePurchase. A pending or already acknowledged purchase returns
     * false and is not parked; an unknown id is parked in pendingPurchaseToAcknowledge and also
     * returns false, so OnInappCreated keeps it for a later retry.
     */
    public boolean ProcessProductBeforeValidation(Purchase purchase)
    {
        int purchaseState = purchase.getPurchaseState();

        if (purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            // Only the first product id is looked at, so a purchase is matched by that one id.
            String productId = purchase.getProducts().get(0);
            Log.d(TAG,"queryPurchasesAsync callback "+ "Data:" + productId);
            boolean foundProduct = false;
            InappProduct foundItem = null;

            // The loop does not stop at the first match, so with duplicate ids the last matching
            // entry wins.
            for (InappProduct product : storeProducts) {
                if (product.id.equals(productId)) {
                    foundItem = product;
                    foundProduct = true;
                }
            }

            if(foundProduct){
                // Builds the product description by concatenating the stored fields; microPrice is
                // written unquoted as a number, such as 1990000, while price is the display
                // string.
                String purchaseDataJson = "{" +
                        "\"productId\":\"" + productId + "\"," +
                        "\"type\":\"inapp\"," +
                        "\"title\":\"" + foundItem.title + "\"," +
                        "\"name\":\"" + foundItem.name + "\"," +
                        "\"description\":\"" + foundItem.description + "\\n\"," +
                        "\"price\":\"" + foundItem.priceString + "\"," +
                        "\"price_amount_micros\":" + foundItem.microPrice + "," +
                        "\"price_currency_code\":\"" + foundItem.currency + "\"," +
                        "\"skuDetailsToken\":\"Not supported by google billing v5\"" +
                        "}";
                // Passes the library's own fields (order id, signature, token, original JSON)
                // together with the built description, the price in micros and the currency code.
                ValidatePurchase(purchase.getOrderId(), purchase.getSignature(), purchase.getPurchaseToken(),productId, purchase.getOriginalJson(), purchaseDataJson, foundItem.microPrice, foundItem.currency);
                return true;
            }
            if(!pendingPurchaseToAcknowledge.contains(purchase))
                pendingPurchaseToAcknowledge.add(purchase);
        }
        return false;
    }

    /**
     * Answer to queryPurchasesAsync from CheckUnfinishedTransactions. Each owned purchase goes
     * through ProcessProductBeforeValidation; on a non-OK code the list is skipped, but
     * refreshPendingTransactions still runs.
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        Log.d(TAG,"queryPurchasesAsync callback " + getError(billingResult.getResponseCode()));

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : list) {
                ProcessProductBeforeValidation(purchase);
            }
        }

        refreshPendingTransactions();
    }

    /**
     * Receives billing flow results because this instance is the client's listener. Only OK with a
     * non-null list is processed; cancel, already owned and developer error are logged, and other
     * codes fall past the switch. Every path except a null result ends in
     * refreshPendingTransactions.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult == null)   {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                } else {
                    for (Purchase purchase : purchases) {

                        int purchaseState = purchase.getPurchaseState();
                        purchase.getOriginalJson();

                        // Same filter as ProcessProductBeforeValidation, but here an unknown
                        // product id is only logged, not parked for OnInappCreated.
                        if (purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                            String productId = purchase.getProducts().get(0);
                            Log.d(TAG,"queryPurchasesAsync callback "+ "Data:" + productId);

                            InappProduct foundItem = null;

                            for (InappProduct product : storeProducts) {
                                if (product.id.equals(productId)) {
                                    foundItem = product;
                                }
                            }

                            if (foundItem == null) {
                                Log.e(TAG, "onPurchasesUpdated: Unknown product SKU " + productId);
                            } else {
                                String purchaseDataJson = "{" +
                                        "\"productId\":\"" + productId + "\"," +
                                        "\"type\":\"inapp\"," +
                                        "\"title\":\"" + foundItem.title + "\"," +
                                        "\"name\":\"" + foundItem.name + "\"," +
                                        "\"description\":\"" + foundItem.description + "\\n\"," +
                                        "\"price\":\"" + foundItem.priceString + "\"," +
                                        "\"price_amount_micros\":" + foundItem.microPrice + "," +
                                        "\"price_currency_code\":\"" + foundItem.currency + "\"," +
                                        "\"skuDetailsToken\":\"Not supported by google billing v5\"" +
                                        "}";
                                ValidatePurchase(purchase.getOrderId(), purchase.getSignature(), purchase.getPurchaseToken(),productId, purchase.getOriginalJson(), purchaseDataJson, foundItem.microPrice, foundItem.currency);
                            }
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
        refreshPendingTransactions();
    }

    /**
     * Acknowledge result: OK does nothing, ITEM_ALREADY_OWNED refreshes pending transactions, and
     * other codes are logged.
     */
    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG,"acknowledgePurchase callback " + getError(responseCode) + " msg " + debugMessage);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                break;
            default:
                Log.d(TAG, "onAcknowledgePurchaseResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                refreshPendingTransactions();
                break;
        }
    }


    /**
     * Runs once per batch sent by GetPrices, so 45 ids lead to three calls. On OK, each
     * ProductDetails is kept in products and turned into an InappProduct via createInappProduct,
     * then inappResponceReceived is scheduled; the other codes are grouped only for logging, and
     * nothing is retried here.
     */
    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
        queryProductDetailsResult.getUnfetchedProductList();

        if (billingResult == null) {
            Log.e(TAG, "onProductDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onProductDetailsResponse: " +  getError(responseCode) + " " + debugMessage);



        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                for (ProductDetails sku : productDetailsList) {
                    products.add(sku);

                    List<ProductDetails.OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList =
                            Collections.singletonList(sku.getOneTimePurchaseOfferDetails());

                    // Converts micros to units: 1990000 / 1000000.0 gives 1.99. That value is
                    // narrowed to float for createInappProduct, while the exact micros value is
                    // passed separately as the last argument.
                    double price = sku.getOneTimePurchaseOfferDetails().getPriceAmountMicros()/1000000.0;

                    String cur = oneTimePurchaseOfferDetailsList.get(0).getPriceCurrencyCode();
                    // For these five currency codes the library's formatted price string is shown;
                    // any other code gets the code plus the raw double, so SEK with 20000000
                    // micros becomes "SEK 20.0".
                    if(cur.contentEquals("EUR") || cur.contentEquals("USD") || cur.contentEquals("GBP") || cur.contentEquals("JPY") || cur.contentEquals("CNY"))
                        createInappProduct(sku.getProductId(), cur, oneTimePurchaseOfferDetailsList.get(0).getFormattedPrice(), (float) price,
                                "",sku.getName(), sku.getTitle(),sku.getDescription(), sku.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                    else
                        createInappProduct(sku.getProductId(), cur, cur + " " + price, (float) price,
                                "",sku.getName(), sku.getTitle(),sku.getDescription(), sku.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                }

                // Defers inappResponceReceived to the next GameLoop tick instead of calling it
                // inside this billing callback; it is scheduled once per successful batch.
                GameLoop.RunOnNextTick(new Runnable() {
                    @Override
                    public void run() {
                        inappResponceReceived();
                    }
                });
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                Log.e(TAG, "onProductDetailsResponse: NETWORK_ERROR " + responseCode + " " + debugMessage);
                Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    public void OnProductsReceived() {

    }

    /**
     * True only after Create has built the client and the connection is ready; isBuyingSupported
     * uses the same test.
     */
    @Override
    public boolean isStoreResponded() {
        return billingClient!=null && billingClient.isReady();
    }

    @Override
    public void OnAlertBoxDissmiss() {
        SetSystemUIVisibility();
    }

    /**
     * Order matters here. The GoogleApi helper comes first because other lifecycle methods forward
     * to it. The UI listener and flags are set next. Then the billing client is built with this as
     * purchase listener, pending one-time purchases and automatic reconnection, and
     * startConnection(this) leads to onBillingSetupFinished.
     */
    @Override
    public void Create(Bundle savedInstanceState) {
        googleApi = new GoogleApi(GetActivity());
        googleApi.onCreate(savedInstanceState);

        GetActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A clear fullscreen bit means the system bars came back, so the immersive flags
                // are applied again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    SetSystemUIVisibility();
                }
            }
        });
        SetSystemUIVisibility();

        billingClient = BillingClient.newBuilder(GetActivity())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .enableAutoServiceReconnection()
                .build();

        billingClient.startConnection(this);
    }
    /**
     * Layout flags keep content laid out behind the bars, and the hide-navigation and fullscreen
     * flags hide them; the sticky flag lets a swipe show the bars briefly without clearing these
     * flags.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void SetSystemUIVisibility() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        GetActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void OnStart() {
        googleApi.onStart();
    }

    /**
     * If the client is not ready, it reconnects and leaves the queries to onBillingSetupFinished;
     * otherwise it re-checks owned purchases and refreshes prices directly, so both paths lead to
     * the same work.
     */
    @Override
    public void OnResume() {
        googleApi.onResume();
        SetSystemUIVisibility();
        if(!isStoreResponded())
            billingClient.startConnection(this);
        else
        {
            CheckUnfinishedTransactions();
            activity.updateProductPrices();
        }
    }

    @Override
    public void OnPause() {

    }

    @Override
    public void OnStop() {
        googleApi.onStop();
    }

    @Override
    public void OnDestroy() {

    }

    @Override
    public String getVersionUrl() {
        return getStoreUrl();
    }

    @Override
    public String getStoreUrl() {
        return "https://play.google.com/store/apps/details?id=com.obvovel.flyingfever";
    }

    @Override
    public String getStoreVersionTag() {
        return "div[itemprop=softwareVersion]";
    }

    @Override
    public String getSandboxUrl() {
        return "http://server1.example/store/apps/details?id=com.obvovel.flyingfever";
    }

    @Override
    public String getMarketPlace() {
        // Also passed as the marketplace argument to SendBuyEvent in consumePurchase.
        return "Android";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        googleApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        googleApi.onSaveInstanceState(bundle);
    }

    /**
     * Returns true only when launchBillingFlow answers OK; the purchase outcome itself arrives
     * later through onPurchasesUpdated. Returns false when the id has no loaded ProductDetails,
     * for example before the first details response, or when the launch is cancelled or fails.
     */
    @Override
    public boolean Buy(String product) {
        // Sign-in is requested before the lookup, so it happens even when the product is unknown
        // and false is returned.
        googleApi.signInToGoogle();

        ProductDetails toBuy = null;
        for (ProductDetails item: products) {
            if(item.getProductId().equals(product))
            {
                toBuy = item;
            }
        }

        if(toBuy == null)
            return false;

        // A single-product flow: the list holds just the chosen product's details.
        ImmutableList productList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(toBuy)
                        .build()
        );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productList)
                .build();

        BillingResult result = billingClient.launchBillingFlow(GetActivity(), billingFlowParams);
        if(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            return false;
        else if(result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            return true;

        return false;
    }

    @Override
    public boolean isBuyingSupported() {
        return isStoreResponded();
    }

    @Override
    public boolean gpgIsAuthenticated() {
        return false;
    }

    @Override
    public void gpgSignIn() {

    }

    @Override
    public void gpgSignOut() {

    }

    @Override
    public void onGameDataInitialized() {

    }

    /**
     * Only logged; reconnection relies on enableAutoServiceReconnection from Create or on the
     * startConnection call in OnResume.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG,"Connection lost");
    }

    /**
     * On OK, it loads prices, queries owned purchases and refreshes prices on the activity, in
     * that order; a failed setup is only logged and waits for OnResume to try again.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG,"onBillingSetupFinished: " + responseCode + " " + debugMessage);

        if(responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG,"Connected");
            this.GetPrices();
            this.CheckUnfinishedTransactions();
            activity.updateProductPrices();
        }
    }

    /**
     * Retries each parked purchase whenever a product is created. Purchases that now validate are
     * removed through the iterator, which avoids a concurrent modification error, and the rest
     * stay parked; the product argument itself is not used.
     */
    @Override
    public void OnInappCreated(InappProduct product) {
        Iterator<Purchase> iterator = pendingPurchaseToAcknowledge.iterator();
        while(iterator.hasNext())
        {
            Purchase purchase = iterator.next();
            if(ProcessProductBeforeValidation(purchase))
            {
                iterator.remove();
            }
        }
    }

    /**
     * Asks for all owned one-time purchases, with the answer going to onQueryPurchasesResponse.
     * The readiness check only logs, and the query is sent either way.
     */
    @Override
    public void CheckUnfinishedTransactions() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }

        Log.d(TAG,"queryPurchases: INAPP");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),this);
    }

    /**
     * Maps a billing response code to its constant's name for log lines; any code not listed gives
     * "Not Found".
     */
    private String getError(int responseCode){
        switch (responseCode){
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            default:
                return "Not Found";
        }
    }

    /**
     * Sends product id queries in batches of at most 20, one queryProductDetailsAsync call each;
     * 45 ids give batches of 20, 20 and 5. Returns at once when allProductIDs is empty.
     */
    @Override
    public void GetPrices(){
        if(allProductIDs.isEmpty())
            return;

        ArrayList<String> tmp = new ArrayList<>(allProductIDs);
        while (tmp.size() > 0) {
            // Query product details in batches of at most 20 ids
            ArrayList<String> val = new ArrayList<>(tmp.subList(0, Math.min(20, tmp.size())));
            // removeAll drops every copy of the batch's ids from tmp, so a repeated id is queried
            // once and tmp still shrinks on each pass.
            tmp.removeAll(val);
            List<QueryProductDetailsParams.Product> iapNames = new ArrayList<>();
            for (String productID : val) {
                iapNames.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productID).setProductType(BillingClient.ProductType.INAPP).build());
            }
            Log.d(TAG, "GetPrices: inapps count: " + iapNames.size());
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(iapNames).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
        }
    }

    /**
     * Called with the token the game handled. When the head of the queue matches, the purchase is
     * consumed asynchronously (result in onConsumeResponse), reported through SendBuyEvent with
     * this store's marketplace, and removed. The return value is 1 in every case except a
     * mismatch, including an empty queue.
     */
    @Override
    public int consumePurchase(String PurchaseData){
        if(!purchasesQueue.isEmpty()){
            PendingPurchase tmp = purchasesQueue.element();

            // Only the head of the queue can be consumed. If its token differs from the one the
            // game validated or rejected, the head is dropped without being consumed and the
            // method returns -1.
            if(!tmp.token.equals(PurchaseData)){
                purchasesQueue.remove(tmp);
                refreshPendingTransactions();
                return -1;
            }

            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(tmp.token).build();
            billingClient.consumeAsync(params, this);
            SendBuyEvent(tmp.sku, tmp.PurchaseData, tmp.PurchaseObject, getMarketPlace(), tmp.priceAmountInMicros, tmp.purchaseCurrencyCode);
            purchasesQueue.remove(tmp);
        }

        // Runs after a consume and also when the queue was empty.
        refreshPendingTransactions();

        return 1;
    }
}
