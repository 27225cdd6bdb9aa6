package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 Adsystem Privacy module.

 Controls everything related to GDPR, Google's 'customized ad preferences', etc.
 */
public class Privacy implements AdSystem.IAdSystemNotification, Communicator.ICommunicator {
    // region Enums

    /**
     Represent's user's GDPR Consent status.
     */
    public enum EGDPRConsentStatus {
        /**
         User's GDPR Consent status is unknown.
         */
        UNKNOWN(0),
        /**
         The user's country requires GDPR Consent, but it is not obtained.
         */
        REQUIRED(1),
        /**
         The user's country doesn't require GDPR Consent.
         */
        NOT_REQUIRED(2),
        /**
         The user's country requires GDPR Consent and it's obtained.
         */
        OBTAINED(3);

        // region Fields

        private int code;

        // endregion

        // region Methods

        EGDPRConsentStatus(int aCode) {
            code = aCode;
        }

        /**
         Gets EGDPRConsentStatus's code.
         */
        @Keep
        public int GetCode() {
            return code;
        }

        /**
         Gets EGDPRConsentStatus' name.
         */
        public String GetName() {
            switch (this) {
                case UNKNOWN: {
                    return "UNKNOWN";
                }
                case REQUIRED: {
                    return "REQUIRED";
                }
                case NOT_REQUIRED: {
                    return "NOT REQUIRED";
                }
                case OBTAINED: {
                    return "OBTAINED";
                }
            }

            return "UNEXPECTED";
        }

        /**
         Gets EGDPRConsentStatus based on the code. Returns null if there is no matching EGDPRConsentStatus for this code.
         */
        @Keep
        public static EGDPRConsentStatus FromCode(int aCode) {
            switch (aCode) {
                case 0: {
                    return UNKNOWN;
                }
                case 1: {
                    return REQUIRED;
                }
                case 2: {
                    return NOT_REQUIRED;
                }
                case 3: {
                    return OBTAINED;
                }
            }

            return null;
        }

        // endregion
    }

    /**
        Represent an existence or non-existence of GDPR Consent for GDPR Vendors.

        At the moment Adsystem asks for consent for Google Vendor only.
     */
    public enum EGDPRVendor {
        // region Values

        /**
         Google.
         Position in the "IABTCF_VendorConsents" string.
         */
        GOOGLE(755);

        // endregion

        // region Fields

        private final int code;

        // endregion

        // region Constructor

        EGDPRVendor(int aCode) {
            code = aCode;
        }

        // endregion

        // region Methods

        public int GetCode() {
            return code;
        }

        // endregion
    }

    /**
     Google ads configuration.
     Contains special flags which can be passed to the Google SDK.
     */
    public enum EGoogleAdsConfiguration {
        /**
         Google ads should be presented with personalization.
         */
        PERSONALIZED(0),
        /**
         Google ads should be presented with no personalization.
         */
        NONPERSONALIZED(1),
        /**
         Google ads should be presented without limitless personalization that uses identifiers for advertising. It should use only limited data.
         */
        LIMITED(2),
        /**
         Google ads should NOT be presented.
         */
        NONE(3);

        // region Fields

        private int code;

        // endregion

        // region Methods

        EGoogleAdsConfiguration(int aCode) {
            code = aCode;
        }

        /**
         Gets EGoogleAdsConfiguration's code.
         */
        @Keep
        public int GetCode() {
            return code;
        }

        /**
         Gets EGoogleAdsConfiguration's name.
         */
        public String GetName() {
            switch (this) {
                case PERSONALIZED: {
                    return "PERSONALIZED ADS";
                }
                case NONPERSONALIZED: {
                    return "NON-PERSONALIZED ADS";
                }
                case LIMITED: {
                    return "LIMITED ADS";
                }
                case NONE: {
                    return "NO ADS";
                }
            }

            return "UNEXPECTED";
        }

        /**
         Gets EGoogleAdsConfiguration based on the code. Returns null if there is no matching EGoogleAdsConfiguration for this code.
         */
        @Keep
        public static EGoogleAdsConfiguration FromCode(int aCode) {
            switch (aCode) {
                case 0: {
                    return PERSONALIZED;
                }
                case 1: {
                    return NONPERSONALIZED;
                }
                case 2: {
                    return LIMITED;
                }
                case 3: {
                    return NONE;
                }
            }

            return null;
        }

        // endregion
    }

    // endregion

    // region Interfaces

    @Keep
    public interface IPrivacy {
        // region Methods

        /**
         Called when GDPR Consent popup was closed by the user.
         */
        void OnGDPRConsentPopupClosed();

        /**
         Called when GDPR Consent info was loaded.
         */
        void OnGDPRConsentInfoLoaded();

        /**
         Called when GDPR Consent info load failed.
         @param aFormError error.
         */
        default void OnGDPRConsentInfoLoadError(FormError aFormError) {
        }

        // endregion
    }

    // endregion

    @NonNull
    private static final String TAG = "AdSystem: Privacy";

    // region Constructor

    public Privacy() {
        // Until the Communicator calls SetAdSystemParameters, params is null and IsChinaBuild() is
        // false.
        AdSystem.GetInstance().AddListener(this);
    }

    /**
     Starts the GDPR consent info update. UpdateGDPRConsentInfo never checks IsChinaBuild, so the
     UMP update starts for every build.
     */
    @Keep
    public void Initialize() {
        UpdateGDPRConsentInfo();
    }

    // endregion

    // region Methods

    /**
     Requests GDPR Consent popup. It will be displayed if needed and the response will be provided in the {@link #OnGDPRConsentPopupClosed OnGDPRConsentPopupClosed} callback.

     If GDPR Consent info is not updated yet, the popup is shown once it is.
     */
    @Keep
    public void RequestGDPRConsentPopup() {
        // China builds never touch the UMP. Listeners get the closed callback at once, on the
        // caller's thread.
        if (IsChinaBuild()) {
            OnGDPRConsentPopupClosed();
            return;
        }

        // Before the first successful update, the request is only remembered. The update's success
        // callback clears the flag and calls this method again, so several early calls collapse
        // into one popup request.
        synchronized (this) {
            if (!isGDPRConsentInfoUpdated) {
                isGDPRConsentPopupRequested = true;

                return;
            }
        }

        // The form is loaded and shown on the UI thread with the activity. The callback's error is
        // ignored: listeners get OnGDPRConsentPopupClosed whether the form was shown, skipped as
        // not required, or failed.
        AdSystem.GetInstance().GetActivity().runOnUiThread(() -> {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(AdSystem.GetInstance().GetActivity(), e -> {
                OnGDPRConsentPopupClosed();
            });
        });
    }

    /**
     Shows GDPR options popup.

     Method can be called any time. The result will be provided in the {@link #OnGDPRConsentPopupClosed OnGDPRConsentPopupClosed} callback.
     */
    @Keep
    public void ShowGDPROptionsPopup() {
        if (IsChinaBuild()) {
            OnGDPRConsentPopupClosed();
            return;
        }

        AdSystem.GetInstance().GetActivity().runOnUiThread(() -> {
            UserMessagingPlatform.showPrivacyOptionsForm(AdSystem.GetInstance().GetActivity(), e -> {
                OnGDPRConsentPopupClosed();
            });
        });
    }

    /**
     Checks if AdSystem can request ads.

     Method can be called any time. If it's is false when RequestGDPRConsentPopup's OnGDPRConsentPopupClosed is called, do not request any ads.
     */
    @Keep
    public boolean CanRequestAds() {
        if (!IsChinaBuild()) {
            // Until UpdateGDPRConsentInfo assigns gdprConsentInformation, this returns false,
            // except in China builds.
            if (gdprConsentInformation == null || !gdprConsentInformation.canRequestAds()) {
                return false;
            }
        }

        return true;
    }

    /**
     Gets user's GDPR consent status.

     This method explicitly checks IsChinaBuild.
     Returns NOT_REQUIRED for China builds.
     */
    @Keep
    public EGDPRConsentStatus GetGDPRConsentStatus() {
        if (IsChinaBuild()) return EGDPRConsentStatus.NOT_REQUIRED;

        // A null UMP object and an unmapped UMP status both fall through to UNKNOWN.
        if (gdprConsentInformation != null) {
            switch (gdprConsentInformation.getConsentStatus()) {
                case ConsentInformation.ConsentStatus.UNKNOWN:
                    return EGDPRConsentStatus.UNKNOWN;
                case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                    return EGDPRConsentStatus.NOT_REQUIRED;
                case ConsentInformation.ConsentStatus.REQUIRED:
                    return EGDPRConsentStatus.REQUIRED;
                case ConsentInformation.ConsentStatus.OBTAINED:
                    return EGDPRConsentStatus.OBTAINED;
            }
        }

        return EGDPRConsentStatus.UNKNOWN;
    }

    /**
     Gets current Google ads configuration.
     */
    @Keep
    public EGoogleAdsConfiguration GetGoogleAdsConfiguration() {
        // Order matters here. NOT_REQUIRED, which includes China builds, returns PERSONALIZED
        // without reading the TCF strings. Otherwise the level comes from purposes 1, 3 and 4, and
        // then purposes 2, 7, 9 and 10 can override it with NONE.
        EGDPRConsentStatus aConsentStatus = GetGDPRConsentStatus();

        if (aConsentStatus == EGDPRConsentStatus.NOT_REQUIRED) {
            return EGoogleAdsConfiguration.PERSONALIZED;
        }

        // The IABTCF strings are read from default shared preferences. Each is a run of '0'/'1'
        // characters indexed from 1, and a missing key reads as null, which counts as no consent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdSystem.GetInstance().GetActivity());

        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", null);
        String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", null);
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", null);
        String vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", null);

        // An OBTAINED status with no purpose string at all is treated as full consent.
        if (purposeConsents == null && GetGDPRConsentStatus() == EGDPRConsentStatus.OBTAINED) {
            return EGoogleAdsConfiguration.PERSONALIZED;
        }

        final boolean hasGoogleConsent = HasConsentAttribute(vendorConsents, EGDPRVendor.GOOGLE.GetCode());
        final boolean hasGoogleLegitimateInterest = HasConsentAttribute(vendorLegitimateInterests, EGDPRVendor.GOOGLE.GetCode());

        EGoogleAdsConfiguration aGoogleAdsConfiguration;

        // Purposes 1, 3 and 4 plus Google vendor consent give PERSONALIZED. Purpose 1 alone with
        // vendor consent gives NONPERSONALIZED, and anything else is LIMITED.
        if (HasConsentFor(new int[]{1, 3, 4}, purposeConsents, hasGoogleConsent)) {
            aGoogleAdsConfiguration = EGoogleAdsConfiguration.PERSONALIZED;
        }
        else if (HasConsentFor(new int[]{1}, purposeConsents, hasGoogleConsent)) {
            aGoogleAdsConfiguration = EGoogleAdsConfiguration.NONPERSONALIZED;
        }
        else {
            aGoogleAdsConfiguration = EGoogleAdsConfiguration.LIMITED;
        }

        // Each of purposes 2, 7, 9 and 10 needs either consent or legitimate interest. Missing any
        // one of them means NONE, whatever level was chosen above.
        if (!HasConsentOrLegitimateInterestFor(new int[]{2, 7, 9, 10}, purposeConsents, purposeLegitimateInterests, hasGoogleConsent, hasGoogleLegitimateInterest)) {
            return EGoogleAdsConfiguration.NONE;
        }

        return aGoogleAdsConfiguration;
    }

    /**
     Add listener to Adsystem's Privacy
     * @param aListener   listener
     * @param aThreadSafe add the listener in a thread-safe way
     */
    @Keep
    public void AddListener(IPrivacy aListener, boolean aThreadSafe) {
        if (aThreadSafe) {
            delegateHandler.AddThreadSafe(aListener);
        }
        else {
            delegateHandler.Add(aListener);
        }
    }

    /**
     Remove listener from Adsystem's Privacy
     @param aListener listener
     */
    @Keep
    public void RemoveListener(IPrivacy aListener) {
        delegateHandler.Remove(aListener);
    }

    /**
     Resets GDPR Consent.
     */
    @Keep
    public void ResetGDPRConsent() {
        if (gdprConsentInformation != null) {
            gdprConsentInformation.reset();
            // The info must be updated again before a popup can be shown.
            synchronized (this) {
                isGDPRConsentInfoUpdated = false;
            }
            UpdateGDPRConsentInfo();
        }
    }

    /**
     Gets user's GDPR Purpose consent and Vendor Consent status
     @param aPurpose IABTCF purpose number
     @param aVendor e.g. Google
     */
    public boolean HasGDPRConsentForPurpose(int aPurpose, EGDPRVendor aVendor) {
        // Only consent is checked, not legitimate interest. A missing purpose or vendor string
        // yields false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdSystem.GetInstance().GetActivity());

        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", null);
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", null);

        final boolean hasGoogleConsent = HasConsentAttribute(vendorConsents, aVendor.GetCode());

        return HasConsentFor(new int[]{aPurpose}, purposeConsents, hasGoogleConsent);
    }

    public boolean IsChinaBuild() {
        // The stored value must be an Integer, because the cast unboxes it; another boxed type
        // such as Long makes it throw. Any value other than 1 means this is not a China build.
        return params != null && params.containsKey(Parameters.EKey.PRIVACY_IS_CHINA_BUILD) && (int) params.get(Parameters.EKey.PRIVACY_IS_CHINA_BUILD) == 1;
    }

    public void SetAdSystemParameters(@NonNull Map<Integer, Object> aParams) {
        params = aParams;
    }

    /**
     * The requested flag keeps overlapping UMP updates from starting, and both callbacks clear it
     * so a later call can retry. The local params here is the UMP request, not the parameter map
     * field.
     */
    private void UpdateGDPRConsentInfo() {
        synchronized (this) {
            if (isGDPRConsentInfoUpdateRequested) return;

            isGDPRConsentInfoUpdateRequested = true;
        }

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        gdprConsentInformation = UserMessagingPlatform.getConsentInformation(AdSystem.GetInstance().GetActivity());

        gdprConsentInformation.requestConsentInfoUpdate(
                /* activity= */ AdSystem.GetInstance().GetActivity(),
                /* consentRequestParameters= */ params,
                /* successListener= */
                () -> {
                    synchronized (Privacy.this) {
                        isGDPRConsentInfoUpdateRequested = false;
                    }

                    //Info loaded
                    OnGDPRConsentInfoLoaded();

                    // isGDPRConsentInfoUpdated is set only after listeners have run. A
                    // RequestGDPRConsentPopup issued from OnGDPRConsentInfoLoaded is therefore
                    // queued and picked up right below.
                    synchronized (Privacy.this) {
                        isGDPRConsentInfoUpdated = true;

                        if (!isGDPRConsentPopupRequested) return;

                        isGDPRConsentPopupRequested = false;
                    }

                    // The updated flag is now set, so this call shows the form instead of queueing
                    // it.
                    RequestGDPRConsentPopup();
                },
                /* failureListener= */
                e -> {
                    // On failure isGDPRConsentInfoUpdated stays false. A pending popup request
                    // then waits for a later successful update, which
                    // OnCommunicatorResponseReceived can start.
                    synchronized (Privacy.this) {
                        isGDPRConsentInfoUpdateRequested = false;
                    }

                    //Info load error
                    delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
                        @Override
                        public void perform(@NonNull IPrivacy listener) {
                            listener.OnGDPRConsentInfoLoadError(e);
                        }
                    });

                    Log.w(TAG, String.format("%s: %s", e.getErrorCode(), e.getMessage()));
                });
    }

    /**
     * Positions are 1-based, so aKey must be at least 1. Google's vendor code 755 reads
     * charAt(754) and needs a string of at least 755 characters; shorter strings give false.
     */
    private boolean HasConsentAttribute(String aConsents, int aKey) {
        if (aConsents == null) {
            return false;
        }

        return aConsents.length() >= aKey && aConsents.charAt(aKey - 1) == '1';
    }

    /**
     * Every listed purpose must be '1' and the vendor must have consent. An empty purpose list
     * returns the vendor flag alone.
     */
    private boolean HasConsentFor(int[] aPurposes, String aPurposeConsents, boolean aGoogleConsent) {
        for (int aPurpose : aPurposes) {
            if (!HasConsentAttribute(aPurposeConsents, aPurpose)) {
                return false;
            }
        }

        return aGoogleConsent;
    }

    /**
     * Each purpose may be covered by a different legal basis, but a basis counts only when the
     * vendor has that same basis. An empty list returns true.
     */
    private boolean HasConsentOrLegitimateInterestFor(int[] aPurposes, String aPurposeConsents, String aPurposeLegitimateInterests, boolean aGoogleConsent, boolean aGoogleLegitimateInterest) {
        for (int aPurpose : aPurposes) {
            boolean hasLegitimateInterest = HasConsentAttribute(aPurposeLegitimateInterests, aPurpose) && aGoogleLegitimateInterest;
            boolean hasConsent = HasConsentAttribute(aPurposeConsents, aPurpose) && aGoogleConsent;

            if (!(hasLegitimateInterest || hasConsent)) {
                return false;
            }
        }

        return true;
    }

    /**
     * This skips while consent is still UNKNOWN or REQUIRED outside China builds. Where GDPR does
     * not apply, every Firebase consent type is granted. Any failure, including a missing field or
     * method in the reflective lookups, is caught and logged, so callers still go on to notify
     * listeners.
     */
    private void TrySendConsentParamsToFirebase() {
        try {
            EGDPRConsentStatus aConsentStatus = AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus();
            boolean isChinaBuild = AdSystem.GetInstance().GetPrivacy().IsChinaBuild();
            if (!isChinaBuild && (aConsentStatus == EGDPRConsentStatus.UNKNOWN || aConsentStatus == EGDPRConsentStatus.REQUIRED)) {
                return;
            }

            EGoogleAdsConfiguration aGoogleAdsConfiguration = AdSystem.GetInstance().GetPrivacy().GetGoogleAdsConfiguration();

            boolean isGDPRRequired = !isChinaBuild && aConsentStatus != EGDPRConsentStatus.NOT_REQUIRED;

            // Analytics and ad storage both follow purpose 1, and ad user data follows purpose 7.
            // Ad personalization is granted only for the PERSONALIZED configuration.
            boolean hasGoogleAnalyticsConsentGDPR = !isGDPRRequired || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(
                    1,
                    EGDPRVendor.GOOGLE
            );
            boolean hasAdStorageConsentGDPR = !isGDPRRequired || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(
                    1,
                    EGDPRVendor.GOOGLE
            );
            boolean hasAdUserDataConsentGDPR = !isGDPRRequired || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(
                    7,
                    EGDPRVendor.GOOGLE
            );
            boolean hasAdPersonalizationConsentGDPR = !isGDPRRequired || aGoogleAdsConfiguration == EGoogleAdsConfiguration.PERSONALIZED;

            // Consent types and statuses are looked up by reflection
            Object aConsentAnalyticsStorage = FirebaseAnalytics.ConsentType.class
                    .getField("ANALYTICS_STORAGE")
                    .get(null);
            Object aConsentAdStorage = FirebaseAnalytics.ConsentType.class
                    .getField("AD_STORAGE")
                    .get(null);
            Object aConsentAdUserData = FirebaseAnalytics.ConsentType.class
                    .getField("AD_USER_DATA")
                    .get(null);
            Object aConsentAdPersonalization = FirebaseAnalytics.ConsentType.class
                    .getField("AD_PERSONALIZATION")
                    .get(null);

            Object aConsentStatusGranted = FirebaseAnalytics.ConsentStatus.class
                    .getField("GRANTED")
                    .get(null);
            Object aConsentStatusDenied = FirebaseAnalytics.ConsentStatus.class
                    .getField("DENIED")
                    .get(null);

            Map<Object, Object> aConsentSettings = new HashMap<>();
            aConsentSettings.put(
                    aConsentAnalyticsStorage,
                    hasGoogleAnalyticsConsentGDPR ? aConsentStatusGranted : aConsentStatusDenied
            );
            aConsentSettings.put(
                    aConsentAdStorage,
                    hasAdStorageConsentGDPR ? aConsentStatusGranted : aConsentStatusDenied
            );
            aConsentSettings.put(
                    aConsentAdUserData,
                    hasAdUserDataConsentGDPR ? aConsentStatusGranted : aConsentStatusDenied
            );
            aConsentSettings.put(
                    aConsentAdPersonalization,
                    hasAdPersonalizationConsentGDPR ? aConsentStatusGranted : aConsentStatusDenied
            );

            Object firebaseAnalytics = FirebaseAnalytics.class.getMethod(
                    "getInstance",
                    Context.class
            ).invoke(null, AdSystem.GetInstance().GetActivity());

            FirebaseAnalytics.class.getMethod(
                    "setConsent",
                    Map.class
            ).invoke(
                    firebaseAnalytics,
                    aConsentSettings
            );
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Couldn't pass consent params to Firebase. Error: " + e.toString());
        }
    }

    /**
     Private AdSystem callback.
     */
    public void OnGDPRConsentPopupClosed() {
        // Firebase consent is updated before listeners are notified, so it is already current when
        // they run.
        TrySendConsentParamsToFirebase();
        delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
            @Override
            public void perform(@NonNull IPrivacy listener) {
                listener.OnGDPRConsentPopupClosed();
            }
        });
    }

    /**
     Private AdSystem callback.
     */
    public void OnGDPRConsentInfoLoaded() {
        TrySendConsentParamsToFirebase();
        delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
            @Override
            public void perform(@NonNull IPrivacy listener) {
                listener.OnGDPRConsentInfoLoaded();
            }
        });
    }

    @Override
    public void OnCommunicatorCreated(Communicator aCommunicator) {
        // This registration is what delivers OnCommunicatorResponseReceived.
        aCommunicator.AddListener(this, false);
    }

    @Override
    public void OnCommunicatorResponseReceived() {
        // Each communicator response retries the consent update until one has succeeded. If an
        // update is already in flight, UpdateGDPRConsentInfo returns at once.
        synchronized (this) {
            if (isGDPRConsentInfoUpdated) return;
        }

        UpdateGDPRConsentInfo();
    }

    // endregion

    // region Fields

    private final Delegates<IPrivacy> delegateHandler = new Delegates<>();
    /**
     * These three flags are read and written under this object's monitor.
     */
    private boolean isGDPRConsentInfoUpdateRequested = false;
    private boolean isGDPRConsentInfoUpdated = false;
    private boolean isGDPRConsentPopupRequested = false;

    private ConsentInformation gdprConsentInformation;
    private Map<Integer, Object> params = null;

    // endregion
}
