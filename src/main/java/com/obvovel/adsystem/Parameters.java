/*
 * Gives shared integer codes to ad providers, log levels, configuration keys and feature modules.
 * A provider's keys are its code shifted left 8 bits plus a small offset, the same base
 * GetParamsKeyBaseForProvider computes, so each provider owns a block of 256 keys. Module
 * constants are single bits, each double the one before, so they can be combined into masks.
 * First, Next and Last walk the modules by shifting. The GetName methods turn codes into display
 * strings.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;

/**
 * Keep stops code shrinking from removing or renaming this class, so its names stay reachable by
 * reflection or native lookups.
 */
@Keep
public class Parameters {
    public enum EProviders {
        /**
         * Codes are set explicitly rather than taken from ordinal(), so reordering constants keeps
         * their numbers; they must stay unique because fromInt returns the first match.
         */
        UNKNOWN(0),
        ADJUST(1),
        ADMOB(2),
        AMAZON(3),
        APPLOVIN(4),
        FEISHU(5),
        OBVOVEL(6),
        OBLATEC(7),
        TAKU(8),
        VUNGLE(9);

        private final int value;

        EProviders(int aValue) {
            value = aValue;
        }

        public int asInt() {
            return value;
        }

        /**
         * Linear scan over values(); an unmatched code such as 42 falls back to UNKNOWN instead of
         * returning null or throwing, the same result as code 0.
         */
        public static EProviders fromInt(int aValue) {
            for (EProviders e : EProviders.values()) {
                if (e.asInt() == aValue) {
                    return e;
                }
            }
            return UNKNOWN;
        }

        public String GetName() {
            switch (this) {
                case UNKNOWN:
                    return "Unknown";
                case ADJUST:
                    return "Adjust";
                case ADMOB:
                    return "AdMob";
                case AMAZON:
                    return "Amazon";
                case APPLOVIN:
                    return "AppLovin";
                case FEISHU:
                    return "Feishu";
                case OBVOVEL:
                    return "Obvovel";
                case OBLATEC:
                    return "Oblatec";
                case TAKU:
                    return "Taku";
                case VUNGLE:
                    return "Vungle";
                default:
                    return "None";
            }
        }
    }

    /**
     * Calls asInt on the argument, so a null provider throws NullPointerException.
     */
    public static int GetParamsKeyBaseForProvider(EProviders aProvider) {
        return GetParamsKeyBaseForProvider(aProvider.asInt());
    }

    /**
     * Example: TAKU (8) gives 8 << 8 = 2048 (0x800), and Taku keys then run 0x801, 0x802 and so
     * on; the EKey constants repeat this shift inline, so changing it here means changing them
     * too.
     */
    public static int GetParamsKeyBaseForProvider(int aProvider) {
        return aProvider << 8;
    }


    //LogLevels
    public enum ELogLevels {
        NONE(0),
        BASIC(1),
        DETAILED(2),
        ALL(3);

        private final int value;

        ELogLevels(int aValue) {
            value = aValue;
        }

        /**
         * Unlike EProviders, this enum offers no reverse lookup from int in this class.
         */
        public int asInt() {
            return value;
        }
    }

    /**
     * With provider codes 0 to 9, provider keys stay within 0x000 to 0x9FF, below the fixed
     * 0x10000-and-up blocks used for Communicator, DLC and other groups and the 0x20000 log-level
     * key, so the groups cannot collide.
     */
    public static class EKey {
        //AdSystem
        public static final int ADSYSTEM_LOG_LEVEL = 0x20000;

        // Provider keys: provider base (provider << 8) plus the parameter offset; offset 0 holds the flags
        public static final int ADJUST_APP_TOKEN = EProviders.ADJUST.asInt() << 8 | 1;
        public static final int ADJUST_APP_SECRET = EProviders.ADJUST.asInt() << 8 | 2;
        public static final int ADJUST_USE_SANDBOX_ENVIRONMENT = EProviders.ADJUST.asInt() << 8 | 3;
        public static final int ADJUST_FACEBOOK_APP_ID = EProviders.ADJUST.asInt() << 8 | 4;

        /**
         * Offset 0 makes this equal to the bare base, 1 << 8 = 256, which is exactly
         * GetParamsKeyBaseForProvider(ADJUST).
         */
        public static final int ADJUST_FLAGS = EProviders.ADJUST.asInt() << 8;

        /**
         * Shift binds tighter than |, so this is (2 << 8) | 1 = 0x201; the OR acts as addition
         * only because the offset stays below 256.
         */
        public static final int ADMOB_BANNERS_AD_UNIT_ID = EProviders.ADMOB.asInt() << 8 | 1;
        public static final int ADMOB_ENABLE_TEST_ADS = EProviders.ADMOB.asInt() << 8 | 2;
        public static final int ADMOB_FLAGS = EProviders.ADMOB.asInt() << 8;

        public static final int AMAZON_APP_KEY = EProviders.AMAZON.asInt() << 8 | 1;
        public static final int AMAZON_FLAGS = EProviders.AMAZON.asInt() << 8;

        /**
         * AppLovin has only its flags key here, no further parameter offsets.
         */
        public static final int APPLOVIN_FLAGS = EProviders.APPLOVIN.asInt() << 8;

        public static final int FEISHU_APP_ID = EProviders.FEISHU.asInt() << 8 | 1;
        public static final int FEISHU_CHANNEL_NAME = EProviders.FEISHU.asInt() << 8 | 2;
        public static final int FEISHU_DELAY_INIT = EProviders.FEISHU.asInt() << 8 | 3;
        public static final int FEISHU_FLAGS = EProviders.FEISHU.asInt() << 8;

        public static final int OBVOVEL_FLAGS = EProviders.OBVOVEL.asInt() << 8;

        public static final int OBLATEC_APP_KEY = EProviders.OBLATEC.asInt() << 8 | 1;
        public static final int OBLATEC_FLAGS = EProviders.OBLATEC.asInt() << 8;

        public static final int TAKU_APP_ID = EProviders.TAKU.asInt() << 8 | 1;
        public static final int TAKU_APP_KEY = EProviders.TAKU.asInt() << 8 | 2;
        public static final int TAKU_ENABLE_TEST_ADS = EProviders.TAKU.asInt() << 8 | 3;
        public static final int TAKU_FLAGS = EProviders.TAKU.asInt() << 8;

        public static final int VUNGLE_APP_ID = EProviders.VUNGLE.asInt() << 8 | 1;
        public static final int VUNGLE_PLACEMENT_ID = EProviders.VUNGLE.asInt() << 8 | 2;
        public static final int VUNGLE_FLAGS = EProviders.VUNGLE.asInt() << 8;

        //Communicator
        public static final int COMMUNICATOR_APP_ID = 0x10200;
        public static final int COMMUNICATOR_SECRET_KEY = 0x10201;
        public static final int COMMUNICATOR_LANGUAGE = 0x10202;
        public static final int COMMUNICATOR_RETRY_COUNT = 0x10203;
        //DLC
        public static final int DLC_MIN_VERSION = 0x10300;
        public static final int DLC_MAX_VERSION = 0x10301;
        public static final int DLC_FILES_PATH = 0x10302;
        //OBVOVEL INTERSTITIALS
        public static final int NORDCURRENTINTERSTITIALS_LANGUAGES = 0x10700;
        //OBVOVEL OFFERWALL
        public static final int NORDCURRENTOFFERWALL_MARKET_ID = 0x10800;
        //PRIVACY
        public static final int PRIVACY_IS_CHINA_BUILD = 0x10C00;
        //VIDEO
        public static final int VIDEO_AUTOMATIC_LOADING = 0x10E00;
        public static final int VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS = 0x10E01;
    }

    public static class EModule {
        /**
         * Zero has no bits set, so it matches no module in a mask test.
         */
        public static final int NONE = 0;
        public static int First() {
            return FIRST;
        }
        /**
         * Doubles the bit: Next(1) = 2 (BANNERS). Next(VIDEO) = 0x8000, which is no module, and
         * Next(NONE) stays 0, so a loop must start at First() and stop after Last().
         */
        public static int Next(int aModule) {
            return aModule << 1;
        }
        public static int Last() {
            return LAST;
        }
        public static final int FIRST = 0x0001;
        /**
         * As an int this is -1 with all 32 bits set, so ANY & m is non-zero for every module bit.
         */
        public static final int ANY = 0xFFFFFFFF;
        /**
         * ADVERTISERS takes bit 0 and VIDEO ends at bit 14, 1 << 14 = 0x4000.
         */
        public static final int ADVERTISERS = FIRST;

        // Each module is the next bit after the previous one
        public static final int BANNERS = ADVERTISERS << 1;
        public static final int COMMUNICATOR = BANNERS << 1;
        public static final int DLC = COMMUNICATOR << 1;
        public static final int EVENTS = DLC << 1;
        public static final int FRIENDS = EVENTS << 1;
        public static final int INTERSTITIALS = FRIENDS << 1;
        public static final int OBVOVEL_INTERSTITIAL = INTERSTITIALS << 1;

        public static final int OBVOVEL_OFFERWALL = OBVOVEL_INTERSTITIAL << 1;
        public static final int OFFERS = OBVOVEL_OFFERWALL << 1;

        public static final int OFFERWALLS = OFFERS << 1;
        public static final int POINTS = OFFERWALLS << 1;

        public static final int PRIVACY = POINTS << 1;
        public static final int SAVES = PRIVACY << 1;
        public static final int VIDEO = SAVES << 1;

        /**
         * A module added after VIDEO must also move LAST, or iteration via Last() will skip it.
         */
        public static final int LAST = VIDEO;

        /**
         * The switch matches exact values only: a combined mask such as BANNERS | VIDEO (0x4002)
         * returns "Unknown". The case labels compile because every module is a compile-time
         * constant.
         */
        public static String GetName(int aModule) {
            switch (aModule) {
                case ANY:
                    return "Any";

                case NONE:
                    return "None";

                case ADVERTISERS:
                    return "Advertisers";
                case BANNERS:
                    return "Banners";
                case INTERSTITIALS:
                    return "Interstitials";
                case OBVOVEL_INTERSTITIAL:
                    return "Obvovel Interstitial";
                case OBVOVEL_OFFERWALL:
                    return "Obvovel Offerwall";
                case OFFERS:
                    return "Offers";
                case OFFERWALLS:
                    return "Offerwalls";
                case POINTS:
                    return "Points";
                case PRIVACY:
                    return "Privacy";
                case VIDEO:
                    return "Video";

                case COMMUNICATOR:
                    return "Communicator";
                case DLC:
                    return "DLC";
                case EVENTS:
                    return "Events";
                case FRIENDS:
                    return "Friends";
                case SAVES:
                    return "Saves";
                default:
                    return "Unknown";
            }
        }
    }
}
