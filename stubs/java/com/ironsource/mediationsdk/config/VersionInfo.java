// Stand-in for the ironSource mediation SDK's version (see ../IronSource.java); the AdMob provider reads it by name.
package com.ironsource.mediationsdk.config;

public final class VersionInfo {
    public static final String VERSION = "stand-in";

    private VersionInfo() {}
}
