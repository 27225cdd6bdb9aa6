/*
 * Builds and shows the reward pop-up, a window holding a tappable image and a skip button.
 * buildView must run first, because it creates popUp and skipBtn; until then show and dismiss do
 * nothing and isShowing returns null. Tapping the image raises the volume and resumes the ad,
 * while the skip button cancels it with an error. show places the window using offsets chosen by
 * getXPopupOffset and getYPopupOffset. dismiss closes the window and reports a close reason.
 */
package io.oblatec.internal.banner

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import io.oblatec.internal.error.AdError2
import io.oblatec.internal.imageloader.PopUpImageLoader
import io.oblatec.internal.utils.DensityUtils
import io.oblatec.internal.utils.DimensionUtils
import io.oblatec.sdk.AdUnit.CloseReason
import io.oblatec.sdk.AdUnit.PopUpType
import io.oblatec.sdk.AudioAd
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.R

class RewardSkipPopUp {
    internal var skipBtn: View? = null
    internal var popUp: PopupWindow? = null
    /**
     * Runs only when dismiss finds the pop-up showing, so a repeated dismiss reports once.
     */
    internal var dismissed: (CloseReason) -> Unit = { }
    private val imageLoader: PopUpImageLoader by lazy { PopUpImageLoader() }
    /**
     * buildView replaces this with a VolumeChanged dismiss that, unlike the image tap, does not
     * resume playback.
     */
    var onClose: (() -> Unit) = { }

    fun buildView(
        adView: AdView2,
        audioAd: AudioAd
    ) {
        val inflater = LayoutInflater.from(adView.context)

        val layout = FrameLayout(adView.context)
        layout.background = ColorDrawable(Color.TRANSPARENT)
        // Uses the ad view's window flags so the pop-up keeps the same system UI visibility.
        layout.systemUiVisibility = adView.data.windowFlags
        layout.visibility = View.VISIBLE

        val layoutRes = if (adView.rewardedData.popupType == PopUpType.IconPopUp) {
            R.layout.skip_reward_btn_icon
        } else {
            R.layout.skip_reward_btn_banner
        }

        skipBtn = inflater.inflate(layoutRes, null, false)
        // Stays hidden until show is called with hidden set to false.
        skipBtn!!.visibility = View.GONE
        skipBtn!!.setOnClickListener {
            // Dismisses first, so the dismissed callback sees UserCancel before the ad is ended
            // through finishWithError.
            dismiss(CloseReason.UserCancel)
            adView.finishWithError(AdError2(8012))
        }

        val imageView = ImageView(adView.context)

        // These sizes come from the image's minimum size and are used only when the pop-up type is
        // neither banner nor icon.
        var defaultWidthPixels =
            DensityUtils.densityPixelsToPixels(
                adView.densityPixelsToPixelScale,
                imageView.minimumWidth
            )
        var defaultHeightPixels =
            DensityUtils.densityPixelsToPixels(
                adView.densityPixelsToPixelScale,
                imageView.minimumHeight
            )

        when (adView.rewardedData.popupType) {
            PopUpType.BannerPopUp -> {
                imageLoader.showImage(
                    OblatecSDK.poParameters.configManager.globalConfig.rewardEndlevelPopup,
                    imageView,
                    R.drawable.endlevel_popup,
                    audioAd.viewModel.lifecycleOwner,
                    adView.rewardedData.popupType!!
                )
                // A banner is 320 by 50 dp, and its stored offsets are zeroed because the offset
                // getters read them whenever isPositionSet() holds.
                defaultWidthPixels = DensityUtils.densityPixelsToPixels(adView.densityPixelsToPixelScale, 320)
                defaultHeightPixels = DensityUtils.densityPixelsToPixels(adView.densityPixelsToPixelScale, 50)
                adView.rewardedData.xOffset = 0
                adView.rewardedData.yOffset = 0
            }

            PopUpType.IconPopUp -> {
                imageLoader.showImage(
                    OblatecSDK.poParameters.configManager.globalConfig.rewardInlevelPopup,
                    imageView,
                    R.drawable.icon_popup_bckg,
                    audioAd.viewModel.lifecycleOwner,
                    adView.rewardedData.popupType!!
                )
                // An icon is a square of 120 dp.
                defaultWidthPixels = DensityUtils.densityPixelsToPixels(adView.densityPixelsToPixelScale, 120)
                defaultHeightPixels = DensityUtils.densityPixelsToPixels(adView.densityPixelsToPixelScale, 120)
            }
            else -> {}
        }

        onClose = {
            dismiss(CloseReason.VolumeChanged)
        }

        // Tapping the pop-up raises the volume for the reward and resumes playback
        imageView.setOnClickListener {
            // Raises the volume before dismissing, then resumes both the view and the player so
            // the reward plays audibly.
            audioAd.setMinimRewardVolumeLevel()
            dismiss(CloseReason.VolumeChanged)
            adView.resume()
            audioAd.resumePlayer()
            adView.visibility = View.VISIBLE
        }

        layout.addView(imageView)

        val imageParam = FrameLayout.LayoutParams.MATCH_PARENT
        val height =
            if (adView.rewardedData.popupType == PopUpType.BannerPopUp) imageParam else FrameLayout.LayoutParams.WRAP_CONTENT
        val params =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                height,
                Gravity.RIGHT
            )
        // Added after the image, so FrameLayout draws it on top, aligned to the right edge.
        layout.addView(skipBtn, params)
        popUp =
            PopupWindow(
                layout,
                defaultWidthPixels,
                defaultHeightPixels
            )
        popUp?.contentView?.systemUiVisibility = adView.data.windowFlags
        DensityUtils.setPopUpWindowLayoutType(popUp, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL)
        popUp?.isTouchable = true
    }

    fun dismiss(closeReason: CloseReason) {
        // The comparison with true also covers null, which isShowing returns before buildView.
        if (isShowing() == true) {
            dismissed.invoke(closeReason)
        }
        popUp?.dismiss()
    }

    fun isShowing(): Boolean? = popUp?.isShowing

    /**
     * Uses the rewarded offset once a position is set, otherwise the ad's own x. The value is
     * taken as dp and converted to pixels.
     */
    internal fun getXPopupOffset(
        adView: AdView2,
        context: Context
    ): Int = DimensionUtils.dpToPx(
        if (adView.rewardedData.isPositionSet()) {
            adView.rewardedData.xOffset
        } else {
            adView.data.x
        },
        context
    )

    internal fun getYPopupOffset(
        adView: AdView2,
        context: Context
    ): Int = DimensionUtils.dpToPx(
        if (adView.rewardedData.isPositionSet()) {
            adView.rewardedData.yOffset
        } else {
            adView.data.y
        },
        context
    )

    fun show(
        hidden: Boolean,
        adView: AdView2,
        rootView: View,
        gravity: Int
    ) {
        // The window is shown either way, and hidden only toggles the skip button.
        skipBtn?.visibility = if (!hidden) View.VISIBLE else View.GONE

        popUp?.showAtLocation(rootView, gravity, getXPopupOffset(adView, rootView.context), getYPopupOffset(adView, rootView.context))
    }
}
