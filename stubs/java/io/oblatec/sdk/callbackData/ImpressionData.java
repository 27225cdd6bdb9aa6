// Stand-in for the Oblatec ad SDK's public API (not served by the registries): audio icon ads
// that fill as soon as the SDK is initialized; a shown ad reports its show, impression, reward
// (rewarded placements) and close, in that order, on the main thread.
package io.oblatec.sdk.callbackData;

import io.oblatec.sdk.AdUnit;

public final class ImpressionData {
    private final AdUnit.PlacementType placementType;
    private final double payableAmount;

    public ImpressionData(AdUnit.PlacementType placementType, double payableAmount) {
        this.placementType = placementType;
        this.payableAmount = payableAmount;
    }

    public AdUnit.PlacementType getPlacementType() {
        return placementType;
    }

    public double getPayableAmount() {
        return payableAmount;
    }
}
