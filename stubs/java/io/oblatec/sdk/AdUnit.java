// Stand-in for the Oblatec ad SDK's public API (not served by the registries): audio icon ads
// that fill as soon as the SDK is initialized; a shown ad reports its show, impression, reward
// (rewarded placements) and close, in that order, on the main thread.
package io.oblatec.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.oblatec.sdk.callbackData.AdData;
import io.oblatec.sdk.callbackData.ImpressionData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdUnit {
    public enum PlacementType { AudioIconAd, RewardedAudioIconAd }
    public enum PopUpType { Icon, Banner }
    public enum CloseReason { AdCompleted, UserClose }
    public enum StateChangeReason { AppState }
    public enum ErrorShowReason { NoAd, AlreadyShowing }

    /** What one rewarded listen pays the player, and what one impression earns. */
    private static final float REWARD = 1f;
    private static final double PAYABLE_AMOUNT = 0.002;
    private static final List<AdUnit> units = new CopyOnWriteArrayList<>();

    private final PlacementType type;
    private final AdListener listener;
    private final String placementId;
    private boolean available = false;
    private boolean showing = false;

    public AdUnit(Activity activity, PlacementType type, AdListener listener, String placementId) {
        this.type = type;
        this.listener = listener;
        this.placementId = placementId;
        units.add(this);
        if (OblatecSDK.isInitialized()) post(this::fill);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void fillAll() {
        for (AdUnit unit : units) unit.fill();
    }

    private void fill() {
        if (available || showing) return;
        available = true;
        listener.onAvailabilityChanged(true, new AdData(placementId));
    }

    public boolean isAdAvailable() {
        return available;
    }

    public void showAd() {
        post(() -> {
            if (!available || showing) {
                listener.onShowFailed(placementId, showing ? ErrorShowReason.AlreadyShowing : ErrorShowReason.NoAd, null);
                return;
            }
            available = false;
            showing = true;
            listener.onAvailabilityChanged(false, new AdData(placementId));
            listener.onShow();
            listener.onImpression(new ImpressionData(type, PAYABLE_AMOUNT));
            if (type == PlacementType.RewardedAudioIconAd) listener.onReward(REWARD);
            showing = false;
            listener.onClose(CloseReason.AdCompleted);
            fill();
        });
    }

    public void setIconPosition(AdPosition.IconPosition position, int offsetX, int offsetY) {
    }

    public void setIconSize(int size) {
    }

    public void setRewardedPopUpType(PopUpType popUpType) {
    }

    public void setRewardedPopupBannerPosition(AdPosition.BannerPosition position) {
    }

    public void setRewardedPopupIconPosition(AdPosition.IconPosition position, int offsetX, int offsetY) {
    }
}
