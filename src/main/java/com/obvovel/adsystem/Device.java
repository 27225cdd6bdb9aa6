/*
 * Gathers device and app facts into static fields: Init sets most of them before it returns, from
 * the package manager, default locale, telephony service, two su paths and secure settings, then
 * starts one background thread that looks up the advertising id and calls onAdvertisingId
 * afterwards. Only ADVERTISING_ID is written from that thread, so it is meaningful only once that
 * callback has run.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

/** What the ad system tells the server about this device and app. Init fills it in. */
public final class Device {
    /**
     * Stays null when the reflective lookup throws, as when Google Play services' advertising id
     * classes are absent.
     */
    @Nullable public static volatile String ADVERTISING_ID = null;
    @Nullable public static volatile String ANDROID_ID = null;
    @Nullable public static volatile String DEVICE_ID = null;
    @NonNull public static volatile String GENERATED_DEVICE_ID = "";
    @Nullable public static volatile String IMEI = null;
    @NonNull public static String APP_VERSION = "";
    public static int APP_CODE = 0;
    @NonNull public static String LOCALE_COUNTRY = "";
    @NonNull public static String LOCALE_LANG = "";
    /** The mobile network's country, "-" when there is none. */
    @NonNull public static String NETWORK_COUNTRY_ISO = "-";
    @NonNull public static String OPERATOR_NAME = "";
    public static boolean ROOTED = false;
    @NonNull public static AdSystem.EMarket MARKET = AdSystem.EMarket.GOOGLE;

    private Device() {}

    /**
     * Reads the app, locale, network and Android id at once; the advertising id (by reflection,
     * from Google Play services when the app has them) on another thread, after which
     * onAdvertisingId runs.
     */
    public static void Init(@NonNull AdSystem adSystem, @NonNull final Activity activity, @NonNull AdSystem.EMarket market, @NonNull final Runnable onAdvertisingId) {
        // Set first so it holds even when reading package info fails below.
        MARKET = market;
        // A failure here keeps the previous version values, empty and 0 on a first call.
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            APP_VERSION = info.versionName != null ? info.versionName : "";
            APP_CODE = info.versionCode;
        } catch (Exception ignored) {
        }
        Locale locale = Locale.getDefault();
        LOCALE_COUNTRY = locale.getCountry();
        LOCALE_LANG = locale.getLanguage();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            String country = telephony.getNetworkCountryIso();
            // Null or empty becomes "-"; otherwise upper-cased with the root locale, so "us" gives
            // "US" on any device language.
            NETWORK_COUNTRY_ISO = country == null || country.isEmpty() ? "-" : country.toUpperCase(Locale.ROOT);
            String operator = telephony.getNetworkOperatorName();
            OPERATOR_NAME = operator != null ? operator : "";
        }
        // True when either su file exists.
        ROOTED = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Reflection means no compile-time dependency on Google Play services, and the lookup runs
        // off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, activity);
                    Method getId = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info").getMethod("getId");
                    ADVERTISING_ID = (String) getId.invoke(info);
                } catch (Throwable ignored) {
                    // no Google Play services: no advertising id
                }
                // Runs whether the lookup succeeded or not, on this background thread rather than
                // the caller's.
                onAdvertisingId.run();
            }
        }, "AdSystem: advertising id").start();
    }
}
