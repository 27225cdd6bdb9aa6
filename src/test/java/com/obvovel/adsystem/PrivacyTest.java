/*
 * Checks consent handling in Privacy: a popup request made before the info loads is held and
 * served afterwards, and both listeners hear the load and the close. Reset returns the state to
 * unknown, and a China build needs no consent. A second test writes IAB TCF strings into the
 * default preferences and checks which Google ads configuration and vendor purpose consent follow
 * from them.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.seldera.gear.GearHost;

import engine.EngineCalls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest
{
    /**
     * Builds a string of '0' with '1' at the given positions, counted from 1: withConsentAt(10, 1,
     * 2) gives "1100000000".
     */
    private static String withConsentAt(int length, int... positions)
    {
        char[] text = new char[length];
        java.util.Arrays.fill(text, '0');
        for (int position : positions) text[position - 1] = '1';
        return new String(text);
    }

    @Test
    public void consentIsAskedOnceInfoLoadsAndFollowsTheUser() throws Exception
    {
        Privacy privacy = AdHost.start("{}").GetPrivacy();
        EngineCalls.clear();
        privacy.AddListener(new com.obvovel.adsystemnative.Privacy(3), false);
        List<String> heard = new ArrayList<>();
        privacy.AddListener(new Privacy.IPrivacy()
        {
            @Override public void OnGDPRConsentPopupClosed() { heard.add("closed"); }
            @Override public void OnGDPRConsentInfoLoaded() { heard.add("loaded"); }
        }, true);

        // Before Initialize, ads can't be requested.
        assertFalse(privacy.CanRequestAds());
        // Made before the info loads, the request is held, so the listener hears "loaded" before
        // "closed".
        privacy.RequestGDPRConsentPopup(); // before the info loads: remembered
        privacy.Initialize();
        GearHost.idleUi();
        assertEquals(List.of("loaded", "closed"), heard);
        EngineCalls.await("engine: Privacy.nativeOnGDPRConsentPopupClosed(3)");
        assertEquals(Privacy.EGDPRConsentStatus.OBTAINED, privacy.GetGDPRConsentStatus());
        assertTrue(privacy.CanRequestAds());
        assertEquals(Privacy.EGoogleAdsConfiguration.PERSONALIZED, privacy.GetGoogleAdsConfiguration());

        privacy.ShowGDPROptionsPopup();
        GearHost.idleUi();
        // The options popup closes and notifies the listener one more time.
        assertEquals(3, heard.size());

        // Resetting returns the status to unknown and stops ad requests again.
        privacy.ResetGDPRConsent();
        assertEquals(Privacy.EGDPRConsentStatus.UNKNOWN, privacy.GetGDPRConsentStatus());
        assertFalse(privacy.CanRequestAds());

        // With the China build parameter, consent is not required and ads are allowed, so a popup
        // request closes at once, without a form.
        privacy.SetAdSystemParameters(Collections.singletonMap(Parameters.EKey.PRIVACY_IS_CHINA_BUILD, (Object) 1));
        assertTrue(privacy.CanRequestAds());
        assertEquals(Privacy.EGDPRConsentStatus.NOT_REQUIRED, privacy.GetGDPRConsentStatus());
        privacy.RequestGDPRConsentPopup();
        assertEquals("closed at once", 4, heard.size());
    }

    @Test
    public void tcfStringsDecideTheAdsConfiguration() throws Exception
    {
        Privacy privacy = AdHost.start("{}").GetPrivacy();
        privacy.Initialize();
        privacy.RequestGDPRConsentPopup();
        GearHost.idleUi();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AdHost.activity);
        // An 800-character vendor string with only position 755 set, the position this test names
        // google.
        String google = withConsentAt(800, 755);

        // Purposes 1 to 4, 7, 9 and 10 with Google's vendor consent give personalized ads.
        prefs.edit().putString("IABTCF_PurposeConsents", withConsentAt(10, 1, 2, 3, 4, 7, 9, 10))
                .putString("IABTCF_VendorConsents", google).commit();
        assertEquals(Privacy.EGoogleAdsConfiguration.PERSONALIZED, privacy.GetGoogleAdsConfiguration());
        assertTrue(privacy.HasGDPRConsentForPurpose(7, Privacy.EGDPRVendor.GOOGLE));

        // Without purposes 3 and 4, ads are still allowed but not personalized.
        prefs.edit().putString("IABTCF_PurposeConsents", withConsentAt(10, 1, 2, 7, 9, 10)).commit();
        assertEquals(Privacy.EGoogleAdsConfiguration.NONPERSONALIZED, privacy.GetGoogleAdsConfiguration());

        // purpose 2 missing, and no legitimate interest for it: no ads
        prefs.edit().putString("IABTCF_PurposeConsents", withConsentAt(10, 1, 3, 4, 7, 9, 10)).commit();
        assertEquals(Privacy.EGoogleAdsConfiguration.NONE, privacy.GetGoogleAdsConfiguration());
        prefs.edit().putString("IABTCF_PurposeLegitimateInterests", withConsentAt(10, 2))
                .putString("IABTCF_VendorLegitimateInterests", google).commit();
        assertEquals(Privacy.EGoogleAdsConfiguration.PERSONALIZED, privacy.GetGoogleAdsConfiguration());

        // without Google's vendor consent
        prefs.edit().putString("IABTCF_VendorConsents", withConsentAt(100)).commit();
        assertFalse(privacy.HasGDPRConsentForPurpose(1, Privacy.EGDPRVendor.GOOGLE));
    }
}
