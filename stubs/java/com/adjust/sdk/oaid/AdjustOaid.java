// Stand-in for Adjust's OAID plug-in (not served by the registries). The real one reads the
// Open Anonymous Device Identifier from the device's MSA or HMS services, which Chinese devices
// carry, and hands it to Adjust. This device has neither, so there is no OAID to read.
package com.adjust.sdk.oaid;

import android.content.Context;

public final class AdjustOaid {
    private AdjustOaid() {}

    public static void readOaid(Context context) {
    }
}
