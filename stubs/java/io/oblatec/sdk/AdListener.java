// Stand-in for the Oblatec ad SDK's public API (not served by the registries): audio icon ads
// that fill as soon as the SDK is initialized; a shown ad reports its show, impression, reward
// (rewarded placements) and close, in that order, on the main thread.
package io.oblatec.sdk;

import io.oblatec.sdk.callbackData.AdData;
import io.oblatec.sdk.callbackData.ImpressionData;

public interface AdListener {
    void onAvailabilityChanged(boolean isAdAvailable, AdData adData);
    void onShow();
    void onClick();
    void onRewardedPopupAppear();
    void onRewardedPopupClosed(AdUnit.CloseReason closeReason);
    void onPause(AdUnit.StateChangeReason reason);
    void onResume(AdUnit.StateChangeReason reason);
    void onClose(AdUnit.CloseReason closeReason);
    void onMute();
    void onReward(float amount);
    void onImpression(ImpressionData impressionData);
    void onShowFailed(String placementId, AdUnit.ErrorShowReason reason, String message);
}
