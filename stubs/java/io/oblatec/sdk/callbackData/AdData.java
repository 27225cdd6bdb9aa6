// Stand-in for the Oblatec ad SDK's public API (not served by the registries): audio icon ads
// that fill as soon as the SDK is initialized; a shown ad reports its show, impression, reward
// (rewarded placements) and close, in that order, on the main thread.
package io.oblatec.sdk.callbackData;

public final class AdData {
    public AdData(String placementId) {
    }
}
