// Stand-in for the Oblatec ad SDK's public API (not served by the registries): audio icon ads
// that fill as soon as the SDK is initialized; a shown ad reports its show, impression, reward
// (rewarded placements) and close, in that order, on the main thread.
package io.oblatec.sdk;

public final class AdPosition {
    private AdPosition() {}

    public enum IconPosition { TopLeft, TopCenter, TopRight, CenterLeft, Centered, CenterRight, BottomLeft, BottomCenter, BottomRight }

    public enum BannerPosition { TopCenter, BottomCenter }
}
