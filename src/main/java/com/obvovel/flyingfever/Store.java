/*
 * Abstract base for a billing back end, mixing abstract hooks, lifecycle methods with empty
 * defaults and native methods that are bound through JNI. Product details live in a static list
 * shared by every instance: createInappProduct fills it and getProductById reads it.
 * ValidatePurchase queues a purchase once per token, then passes every queued token to
 * ValidatePurchasesWithGCS. OnPurchaseValidated and OnPurchaseRejected both lead to
 * consumePurchase, whatever the outcome.
 */
package com.obvovel.flyingfever;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Store {
    public abstract String getStoreUrl();

    public abstract String getVersionUrl();

    public abstract String getSandboxUrl();

    public abstract String getMarketPlace();

    /**
     * Static, so all Store instances share one catalogue; the synchronized wrapper guards each
     * single call such as add, get or size.
     */
    public static List<InappProduct> storeProducts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Static plain list of known ids; registerProduct keeps each id in it at most once.
     */
    public static ArrayList<String> allProductIDs = new ArrayList<>();
    protected MainActivity activity = null;
    private Lock lock = new ReentrantLock();
    /**
     * Bound to lock; ValidatePurchase signals it after each addition to the queue.
     */
    private Condition cond = this.lock.newCondition();
    /**
     * Holds purchases awaiting validation in arrival order, with at most one entry per token.
     */
    public final Queue<PendingPurchase> purchasesQueue = new LinkedList<>();

    public Store(MainActivity activity) {
        this.activity = activity;
    }

    public void Create(Bundle savedInstanceState) {
    }

    public void OnStart() {
    }

    public abstract boolean gpgIsAuthenticated();

    public abstract void gpgSignIn();

    public abstract void gpgSignOut();

    public abstract void OnResume();

    public abstract void OnPause();

    public void OnStop() {
    }

    public void OnDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public abstract boolean isBuyingSupported();

    public abstract void GetPrices();

    public abstract void OnInappCreated(InappProduct product);

    public abstract void CheckUnfinishedTransactions();

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onGameDataInitialized() {
    }

    public void SubmitEvent(String level) {
    }

    public void OnAlertBoxDissmiss() {
    }

    public native boolean IsTransactionsInProgress();

    /**
     * Linear scan; calling twice with the same id leaves a single entry.
     */
    public void registerProduct(String productID) {
        if (!allProductIDs.contains(productID)) {
            allProductIDs.add(productID);
        }
    }

    public native void FailedBuy();

    public native void SendBuyEvent(String productId, String currency, String price, String transactionId, long microPrice, String receipt);

    public native void onPricesRefreshed();

    public MainActivity GetActivity() {
        return this.activity;
    }

    public abstract boolean Buy(String productId);

    public abstract String getStoreVersionTag();

    public boolean isStoreResponded() {
        // Default answer for back ends that do not override it.
        return false;
    }

    /**
     * An existing id is updated in place, with isOffer reset to false and eurPrice copied from
     * price, and the method returns before OnInappCreated. Calling it twice with the same id
     * therefore leaves one entry and fires the hook once.
     */
    public void createInappProduct(String id, String currency, String priceString, float price, String jsonObject, String name, String title, String description, long microPrice) {
        for (int i = 0; i < storeProducts.size(); i++) {
            if (storeProducts.get(i).id.equals(id)) {
                InappProduct p = storeProducts.get(i);
                p.id = id;
                p.currency = currency;
                p.price = price;
                p.eurPrice = price;
                p.priceString = priceString;
                p.jsonObject = jsonObject;
                p.isOffer = false;
                p.name = name;
                p.title = title;
                p.description = description;
                p.microPrice = microPrice;
                return;
            }
        }
        InappProduct product = new InappProduct(id, currency, price, priceString, jsonObject, false, name, title, description, microPrice);
        storeProducts.add(product);
        OnInappCreated(product);
    }

    public class InappProduct {
        public String currency;
        public String description;
        public float eurPrice;
        public String id;
        public String jsonObject;
        public boolean isOffer;
        public String name;
        public long microPrice;
        public float price;
        public String priceString;
        public String title;

        public InappProduct(String id, String currency, float price, String priceString, String jsonObject, boolean isOffer, String name, String title, String description, long microPrice) {
            this.id = id;
            this.currency = currency;
            this.price = price;
            // eurPrice starts equal to price whatever the currency.
            this.eurPrice = price;
            this.priceString = priceString;
            this.jsonObject = jsonObject;
            this.isOffer = isOffer;
            this.name = name;
            this.title = title;
            this.description = description;
            this.microPrice = microPrice;
        }
    }

    /**
     * Plain holder of one purchase's store data, built only by the ValidatePurchase overloads.
     */
    public static class PendingPurchase {
        public String PurchaseData;
        public String PurchaseObject;
        public String data;
        public long priceAmountInMicros;
        public String purchaseCurrencyCode;
        public String signature;
        public String sku;
        public String token;

        public PendingPurchase() {
        }
    }

    /**
     * The scan stops at the first queued entry whose token has the same characters. In that case
     * nothing is added and no validation request is sent. A null token throws NullPointerException
     * from contentEquals once the queue has entries.
     */
    public void ValidatePurchase(String data, String signature, String token, String sku, String PurchaseData, String PurchaseObject, long priceAmountInMicros, String purchaseCurrencyCode) {
        boolean alreadyInQueue = false;
        Iterator<PendingPurchase> it = this.purchasesQueue.iterator();
        while (it.hasNext()) {
            PendingPurchase p = it.next();
            if (p.token.contentEquals(token)) {
                alreadyInQueue = true;
                break;
            }
        }
        if (alreadyInQueue) {
            return;
        }
        PendingPurchase purchase = new PendingPurchase();
        purchase.sku = sku;
        purchase.token = token;
        purchase.data = data;
        purchase.signature = signature;
        purchase.PurchaseData = PurchaseData;
        purchase.PurchaseObject = PurchaseObject;
        purchase.priceAmountInMicros = priceAmountInMicros;
        purchase.purchaseCurrencyCode = purchaseCurrencyCode;
        // signal() must be called while holding the lock, or Condition throws
        // IllegalMonitorStateException; the addition and the validation request happen inside the
        // same locked section.
        this.lock.lock();
        this.purchasesQueue.add(purchase);
        refreshPendingTransactions();
        this.cond.signal();
        this.lock.unlock();
    }

    /**
     * Same flow as the overload above, for callers without price data: the amount is stored as 0
     * and the currency as an empty string.
     */
    public void ValidatePurchase(String data, String signature, String token, String sku, String PurchaseData, String PurchaseObject) {
        boolean alreadyInQueue = false;
        Iterator<PendingPurchase> it = this.purchasesQueue.iterator();
        while (it.hasNext()) {
            PendingPurchase p = it.next();
            if (p.token.contentEquals(token)) {
                alreadyInQueue = true;
                break;
            }
        }
        if (alreadyInQueue) {
            return;
        }
        PendingPurchase purchase = new PendingPurchase();
        purchase.sku = sku;
        purchase.token = token;
        purchase.data = data;
        purchase.signature = signature;
        purchase.PurchaseData = PurchaseData;
        purchase.PurchaseObject = PurchaseObject;
        purchase.priceAmountInMicros = 0L;
        purchase.purchaseCurrencyCode = "";
        this.lock.lock();
        this.purchasesQueue.add(purchase);
        refreshPendingTransactions();
        this.cond.signal();
        this.lock.unlock();
    }

    public native void setProductData(String productId, String key, int value);

    public native void ValidatePurchasesWithGCS(ArrayList<String> tokens);

    /**
     * Sends every queued token each time, not only the newest. With A and B queued, adding C sends
     * [A, B, C].
     */
    public void refreshPendingTransactions() {
        ArrayList<String> tokens = new ArrayList<>();
        Iterator<PendingPurchase> it = this.purchasesQueue.iterator();
        while (it.hasNext()) {
            PendingPurchase p = it.next();
            tokens.add(p.token);
        }
        ValidatePurchasesWithGCS(tokens);
    }

    /**
     * A validated purchase and a rejected one both go to consumePurchase.
     */
    public void OnPurchaseValidated(String token) {
        consumePurchase(token);
    }

    /**
     * The base version does nothing and returns -1.
     */
    public int consumePurchase(String token) {
        return -1;
    }

    public void OnPurchaseRejected(String token) {
        consumePurchase(token);
    }

    /**
     * Static lookup that returns the first product whose id matches, or null if none does; the
     * cost grows with the catalogue size.
     */
    public static InappProduct getProductById(String id) {
        Iterator<InappProduct> it = storeProducts.iterator();
        while (it.hasNext()) {
            InappProduct p = it.next();
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Forwards straight to the native onPricesRefreshed with no other state change.
     */
    public void inappResponceReceived() {
        onPricesRefreshed();
    }
}
