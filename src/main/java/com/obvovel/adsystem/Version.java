package com.obvovel.adsystem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/** This ad-system library's version, sent to the server as clientVersion. */
@Keep
public final class Version {
    @NonNull
    private static final String VERSION = "1.0.0";

    private Version() {}

    @NonNull
    public static String GetVersion() {
        return VERSION;
    }
}
