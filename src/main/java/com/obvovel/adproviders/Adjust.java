/*
 * Connects the app's ad system to the Adjust attribution SDK, building the SDK config from the
 * shared integer-keyed parameter map and starting it from the private constructor, which only the
 * nested Factory calls. After that, lifecycle and privacy callbacks forward player ID, push token,
 * test mode and consent data to the SDK as global parameters or third-party-sharing options. Named
 * events are turned into SDK events through a name-to-token map that UpdateEventKeys swaps under
 * tokensLock, with special paths for purchases and ad revenue. GetParameters reports configuration
 * and state cached from asynchronous SDK callbacks.
 */
package com.obvovel.adproviders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.oaid.AdjustOaid;
import com.adjust.sdk.sig.Signer;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
class Adjust extends Provider implements AdSystem.IAdSystemNotification, Communicator.ICommunicator, IEventsService, Privacy.IPrivacy {

    @NonNull
    private final static String TAG = "AdSystem: Adjust";

    @Keep
    public static class Factory implements Provider.Factory {
        @Keep
        @Override
        public Provider Build(@NonNull @SuppressWarnings("TypeMayBeWeakened") Map<Integer, Object> parameters, int providerParamsKey) {
            // A missing app token makes the factory return null, so no provider is created and
            // none of the SDK setup below runs.
            if (parameters.get(Parameters.EKey.ADJUST_APP_TOKEN) == null)
                return null;
            return new Adjust(parameters);
        }
    }

    /**
     * Set once in the constructor to the sandbox or production constant and only read back for the
     * status report.
     */
    private String environment = null;
    private String playerId = null;
    /**
     * Maps event names to SDK event tokens; the reference is replaced and read only while holding
     * tokensLock, so a lookup sees either the old map or the new one whole.
     */
    private Map<String, String> eventTokens = new HashMap<>();
    private final Object tokensLock = new Object();
    private String sdkVersion = "";
    /**
     * Stays "-" until a getAdid callback delivers the device ID.
     */
    private String adjustID = "-";
    private boolean isEnabled = false;

    // IAdSystemNotification

    @Override
    public void OnCreate() {
    }

    @Override
    public void OnStart() {
    }

    @Override
    public void OnResume() {
    }

    @Override
    public void OnPause() {
    }

    @Override
    public void OnStop() {
    }

    @Override
    public void OnDestroy() {
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void OnDeviceIdGenerated(@NonNull String deviceId) {
    }

    @Override
    public void OnAdvertisingIdReceived() {
    }

    @Override
    public void OnPlayerIdSet(String playerId) {
        Log.d(TAG, "OnPlayerIdSet: Updated player ID to \"" + playerId + "\".");
        this.playerId = playerId;
        // Stored as a global callback parameter, so every event tracked afterwards carries the
        // player ID under "pid".
        com.adjust.sdk.Adjust.addGlobalCallbackParameter("pid", playerId);
    }

    @Override
    public void OnRemotePushNotificationsTokenSet(String token) {
        com.adjust.sdk.Adjust.setPushToken(token, GetAdSystem().GetActivity());
    }

    @Override
    public void OnTestModeChanged(boolean isTestMode) {
        // Adds the "adsystem_test" global flag while test mode is on and removes it when it goes
        // off, so only events tracked in test mode are tagged.
        if (isTestMode) {
            com.adjust.sdk.Adjust.addGlobalCallbackParameter("adsystem_test", "1");
        } else {
            com.adjust.sdk.Adjust.removeGlobalCallbackParameter("adsystem_test");
        }
    }

    // IEventsService

    @Override
    public void SendEvent(int eventId, int valueToSum) {
    }

    @Override
    public void SendEvent(@NonNull String eventName) {
        // An unmapped name yields null (already logged by the lookup), and the event is dropped
        // without tracking.
        String adjustEventToken = getEventTokenFromName(eventName);
        if (adjustEventToken == null) {
            return;
        }
        Log.d(TAG, String.format("Registered event \"%s\". Token: \"%s\"", eventName, adjustEventToken));
        AdjustEvent event = new AdjustEvent(adjustEventToken);
        com.adjust.sdk.Adjust.trackEvent(event);
    }

    @Override
    public void SendEvent(@NonNull String eventName, @NonNull Map<String, String> parameters, Map<String, Object> parametersObjects) {
        // Ad revenue is routed before the token lookup, so it needs no entry in the event-token
        // map and reads only the object parameters.
        if (eventName.equals("__AdRevenue")) {
            SendAdRevenue(parametersObjects);
            return;
        }

        String adjustEventToken = getEventTokenFromName(eventName);
        if (adjustEventToken == null) {
            return;
        }
        AdjustEvent event = new AdjustEvent(adjustEventToken);

        // Purchases send only revenue and transaction fields; unlike other events, the string
        // parameters are not copied onto the event.
        if (eventName.equals("Purchase")) {
            if (!parameters.containsKey("transaction")) {
                Log.e(TAG, "Received purchase event without transaction parameter. Not registering event.");
                return;
            } else {
                String purchaseProductString = parameters.get("product");
                JSONObject purchaseProduct = purchaseProductString != null ? Utils.JSONParse(purchaseProductString) : null;

                // First, try to pull data from PURCHASE_PRODUCT parameter.

                Double priceValue = null;
                String priceCurrency = null;

                // With no parseable product, one is built from the separate micros and currency
                // parameters, e.g. "1990000" and "EUR" become a product worth 1.99 EUR below; both
                // must be present and the amount must parse as a long.
                if (purchaseProduct == null) {
                    String priceAmountInMicros = parameters.get("price_amount_in_micros");
                    if (priceAmountInMicros == null) {
                        Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + purchaseProductString + "\" and missing PURCHASE_PRICE_AMOUNT_IN_MICROS parameter. Please provide either of them. Not registering event.");
                        return;
                    }

                    String currencyCode = parameters.get("currency_code");
                    if (currencyCode == null) {
                        Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + purchaseProductString + "\" and missing PURCHASE_CURRENCY_CODE parameter. Please provide either of them. Not registering event.");
                        return;
                    }

                    long price;
                    //noinspection CatchMayIgnoreException
                    try {
                        price = Long.parseLong(priceAmountInMicros);
                    } catch (Exception e) {
                        Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + purchaseProductString + "\" and invalid PURCHASE_PRICE_AMOUNT_IN_MICROS parameter: \"" + priceAmountInMicros + "\". Please fix either of them. Not registering event.");
                        return;
                    }

                    // Construct a placeholder JSONObject.
                    purchaseProduct = new JSONObject();
                    try {
                        purchaseProduct.put("price_amount_micros", price);
                        purchaseProduct.put("price_currency_code", currencyCode);
                    } catch (JSONException e) {
                        Log.e(TAG, "Unexpected JSON error when preparing purchase event. Event won't be sent.");
                        return;
                    }
                }

                //noinspection CatchMayIgnoreException
                try {
                    // If either key is missing, the JSONException is swallowed and priceValue
                    // stays null, which sends control to the price-string fallback below, e.g.
                    // 4990000 micros gives 4.99.
                    priceValue = purchaseProduct.getDouble("price_amount_micros") / 1000000d;
                    priceCurrency = purchaseProduct.getString("price_currency_code");
                } catch (JSONException e) {
                }

                // If priceValue not set yet, try pulling data from Amazon format.
                if (priceValue == null) {
                    // The fallback parses a formatted "price" string against the store country
                    // code, and that code is required even when the string is empty.
                    String priceKey = purchaseProduct.optString("price", "");
                    if (!parameters.containsKey("store_country_code")) {
                        Log.e(TAG, "Received Amazon purchase event without store country code parameter. Not registering event.");
                        return;
                    }
                    String priceCountryCode = parameters.get("store_country_code");
                    try {
                        Utils.PriceParser.Price priceObject = Utils.PriceParser.Parse(priceKey, priceCountryCode);
                        priceValue = priceObject.GetValue();
                        priceCurrency = priceObject.GetCurrency();
                    } catch (InvalidParameterException e) {
                        // An unparseable price still tracks the purchase, with zero revenue and
                        // the raw string kept as a "revenue_string" callback parameter.
                        priceValue = 0d;
                        event.addCallbackParameter("revenue_string", priceKey);
                    }
                }
                event.setRevenue(priceValue, priceCurrency);

                // If the transaction does not parse to an object, the event keeps no order ID or
                // sku but is still tracked with its revenue.
                JSONObject purchaseTransaction = Utils.JSONParse(parameters.get("transaction"));
                //noinspection StringOperationCanBeSimplified
                String purchaseTransactionID = purchaseTransaction != null ? purchaseTransaction.optString("orderId") : null;
                //noinspection StringOperationCanBeSimplified
                String purchaseTransactionProductID = purchaseTransaction != null ? purchaseTransaction.optString("productId") : null;

                if (purchaseTransaction != null) {
                    // optString returns an empty string for a missing key, so an absent orderId
                    // falls back to receiptId and an absent productId to sku.
                    if (purchaseTransactionID.isEmpty()) {
                        purchaseTransactionID = purchaseTransaction.optString("receiptId");
                    }
                    if (purchaseTransactionProductID.isEmpty()) {
                        purchaseTransactionProductID = purchaseTransaction.optString("sku");
                    }
                    event.setOrderId(purchaseTransactionID);
                    event.addCallbackParameter("transaction_id", purchaseTransactionID);
                    event.addCallbackParameter("sku", purchaseTransactionProductID);
                    event.addPartnerParameter("sku", purchaseTransactionProductID);
                }

                Log.d(TAG,
                        String.format("Registered purchase event. Token: \"%s\", revenue: %.2f, currency: \"%s\", sku: \"%s\", transaction ID: \"%s\"",
                                adjustEventToken, priceValue, priceCurrency, purchaseTransactionProductID, purchaseTransactionID));
            }
        } else {
            // Each string parameter becomes both a callback and a partner parameter under the same
            // key.
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                event.addCallbackParameter(parameter.getKey(), parameter.getValue());
                event.addPartnerParameter(parameter.getKey(), parameter.getValue()); // callback parameters are duplicated as partner parameters.
            }
            Log.d(TAG, String.format("Registered event \"%s\". Token: \"%s\", parameters: %s", eventName, adjustEventToken, new JSONObject(parameters).toString()));
        }

        com.adjust.sdk.Adjust.trackEvent(event);
    }

    @Override
    public void SetSessionParameter(@NonNull String parameterName, @NonNull String value) {
        Log.d(TAG, String.format("Registered session parameter \"%s\" with value \"%s\"", parameterName, value));
        // Session parameters are global callback parameters, so they attach to every later event
        // rather than to a single one.
        com.adjust.sdk.Adjust.addGlobalCallbackParameter(parameterName, value);
    }

    @Override
    public void UpdateEventKeys(@NonNull Map<String, String> eventKeys) {
        synchronized (tokensLock) {
            eventTokens = eventKeys;
        }
    }

    // IPrivacy

    @Override
    public void OnGDPRConsentPopupClosed() {
        SendGoogleDMAParams();
    }

    @Override
    public void OnGDPRConsentInfoLoaded() {
        SendGoogleDMAParams();
    }

    // ICommunicator

    @Override
    @NonNull
    public JSONObject GetParameters(@NonNull JSONObject status) {
        // These queries only refresh the cached fields through callbacks; the values written below
        // are whatever the fields hold at this moment.
        com.adjust.sdk.Adjust.isEnabled(GetAdSystem().GetActivity(), isEnabled -> Adjust.this.isEnabled = isEnabled);
        com.adjust.sdk.Adjust.getAdid(adjustID -> Adjust.this.adjustID = adjustID);

        status = Utils.JSONEmptyIfNull(status);

        Utils.JSONPut(status, "App token", parameters.get(Parameters.EKey.ADJUST_APP_TOKEN));

        synchronized (tokensLock) {
            Utils.JSONPut(status, "Event tokens", eventTokens);
        }

        Utils.JSONPut(status, "Environment", environment);
        Log.d(TAG, String.format("Adjust device ID: %s", adjustID));
        Utils.JSONPut(status, "Adjust device ID", adjustID);
        Utils.JSONPut(status, "Player ID", playerId != null ? playerId : "-");
        Utils.JSONPut(status, "Version", sdkVersion);
        Utils.JSONPut(status, "Status", isEnabled ? "enabled" : "disabled");
        String signatureVersion = "-";
        Class<?> adjustSigner = null;
        try {
            adjustSigner = Signer.class;
        } catch (Exception e) {
        }
        if (adjustSigner != null) {
            try {
                // getVersion is invoked reflectively as a static method, and any failure, or a
                // null result, leaves the reported version as "-".
                Object version = adjustSigner.getMethod("getVersion").invoke(null);
                if (version != null) {
                    signatureVersion = (String) version;
                }
            } catch (Exception e) {
            }
        }
        Utils.JSONPut(status, "Signature SDK version", signatureVersion);
        WriteConnectedModulesToJson(status);

        return status;
    }

    private Adjust(@NonNull Map<Integer, Object> parameters) {
        super(Parameters.EProviders.ADJUST.GetName());

        this.parameters = parameters;

        GetAdSystem().GetCommunicator().AddListener(this, false);
        GetAdSystem().GetPrivacy().AddListener(this, false);

        // Sandbox is chosen only when the key is present and its Integer value is exactly 1; any
        // other value selects production.
        boolean useSandboxEnvironment = parameters.containsKey(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT)
                && ((Integer) parameters.get(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) == 1);
        String appToken = (String) parameters.get(Parameters.EKey.ADJUST_APP_TOKEN);

        environment = useSandboxEnvironment ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        String facebookAppID = parameters.containsKey(Parameters.EKey.ADJUST_FACEBOOK_APP_ID) ? (String) parameters.get(Parameters.EKey.ADJUST_FACEBOOK_APP_ID) : null;

        AdjustConfig config = new AdjustConfig(GetAdSystem().GetActivity(), appToken, environment);

        config.setLogLevel(LogLevel.VERBOSE);

        config.enablePreinstallTracking();

        if (facebookAppID != null && !facebookAppID.isEmpty()) {
            config.setFbAppId(facebookAppID);
        }

        // A player ID and test mode known before this provider existed are replayed now, so the
        // global parameters are in place before initSdk runs.
        String currentPlayerId = GetAdSystem().GetPlayerId();
        if (currentPlayerId != null) {
            OnPlayerIdSet(currentPlayerId);
        }

        OnTestModeChanged(GetAdSystem().IsTestMode());

        // Read the OAID through reflection before the SDK is initialized.
        Class<?> adjustOAID = null;
        //noinspection CatchMayIgnoreException
        try {
            adjustOAID = AdjustOaid.class;
        } catch (Exception ignored) {
        }
        if (adjustOAID != null) {
            try {
                // Any reflection failure here is rethrown as a RuntimeException, so construction
                // fails and the SDK is never initialized.
                adjustOAID.getMethod("readOaid", Context.class).invoke(null, AdSystem.GetInstance().GetActivity());
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("AdSystem: Adjust: Exception while getting OAID", e);
            }
        }

        com.adjust.sdk.Adjust.initSdk(config);

        GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Adjust.this.OnResume();
            }
        });

        // A push token that arrived before construction is forwarded now; later tokens arrive
        // through OnRemotePushNotificationsTokenSet.
        String remotePushNotificationsToken = GetAdSystem().GetRemotePushNotificationsToken();
        if (remotePushNotificationsToken != null) {
            OnRemotePushNotificationsTokenSet(remotePushNotificationsToken);
        }
        SendGoogleDMAParams();

        // Seed the cached state reported by GetParameters; until these callbacks run, the fields
        // keep their defaults of false, "-" and "".
        com.adjust.sdk.Adjust.isEnabled(GetAdSystem().GetActivity(), isEnabled -> Adjust.this.isEnabled = isEnabled);
        com.adjust.sdk.Adjust.getAdid(adjustID -> Adjust.this.adjustID = adjustID);
        com.adjust.sdk.Adjust.getSdkVersion(sdkVersion -> Adjust.this.sdkVersion = sdkVersion);
    }

    private String getEventTokenFromName(String eventName) {
        String adjustEventToken;

        // Only the map read is locked; the log call runs outside it.
        synchronized (tokensLock) {
            adjustEventToken = eventTokens.get(eventName);
        }
        if (adjustEventToken == null) {
            Log.e(TAG, String.format("Tried to send non-existent event \"%s\"!", eventName));
        }
        return adjustEventToken;
    }

    private void SendGoogleDMAParams(){
        Privacy.EGDPRConsentStatus gdprConsentStatus = AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus();
        boolean isChinaBuild = AdSystem.GetInstance().GetPrivacy().IsChinaBuild();

        // On a non-China build, nothing is sent while consent status is UNKNOWN or REQUIRED; the
        // call is repeated from the privacy callbacks once consent info loads or the popup closes.
        if (!isChinaBuild && (gdprConsentStatus == Privacy.EGDPRConsentStatus.UNKNOWN || gdprConsentStatus == Privacy.EGDPRConsentStatus.REQUIRED))
            return;

        Privacy.EGoogleAdsConfiguration googleAdsConfiguration = AdSystem.GetInstance().GetPrivacy().GetGoogleAdsConfiguration();
        // A China build or NOT_REQUIRED status gives eea "0", ad_personalization "1" and
        // ad_user_data "1"; any other allowed status sets eea "1" and takes the other two from the
        // ads configuration and vendor consent.
        boolean isGDPR = !isChinaBuild && (gdprConsentStatus != Privacy.EGDPRConsentStatus.NOT_REQUIRED);
        boolean isEEA = isGDPR;
        boolean isAdPersonalization = !isGDPR || (googleAdsConfiguration == Privacy.EGoogleAdsConfiguration.PERSONALIZED);
        // Purpose 7 is checked for the Google vendor.
        boolean isAdUserData = !isGDPR || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(7, Privacy.EGDPRVendor.GOOGLE);

        // Each call builds a fresh sharing object carrying all three options, so every send
        // restates the full set.
        AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
        adjustThirdPartySharing.addGranularOption("google_dma", "eea", isEEA ? "1" : "0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", isAdPersonalization ? "1" : "0");
        adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", isAdUserData ? "1" : "0");
        com.adjust.sdk.Adjust.trackThirdPartySharing(adjustThirdPartySharing);
    }

    private void SendAdRevenue(Map<String, Object> parametersObjects) {
        Long revenueValueInMicros = (Long) parametersObjects.get("revenueValueInMicros");
        String revenueCurrency = (String) parametersObjects.get("revenueCurrency");
        String revenueNetwork = (String) parametersObjects.get("revenueNetwork");

        // Any missing value drops the revenue silently; a value of the wrong type would instead
        // fail in the casts above.
        if (revenueValueInMicros == null || revenueCurrency == null || revenueNetwork == null) {
            return;
        }

        AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
        // Micros are divided by one million, e.g. 2500 micros become 0.0025 in the given currency.
        adRevenue.setRevenue(revenueValueInMicros / 1000000d, revenueCurrency);
        adRevenue.setAdRevenueNetwork(revenueNetwork);
        com.adjust.sdk.Adjust.trackAdRevenue(adRevenue);
    }
}
