/*
 * Builds a fixed 320 by 50 dp banner ad inside this BaseAdView and keeps its progress bar in step
 * with the ad timer. buildBanner loads the ad into the web view and stacks the views in this
 * order: the web view with its ad mark, then a top-end strip holding the optional line bar
 * visualizer and the action button, then a thin progress bar on the edge facing the screen
 * content. It stores that bar in progressBarView, which timerTick later reads, so progress only
 * shows once buildBanner has run.
 */
package io.oblatec.internal.banner

import android.animation.LayoutTransition
import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import io.oblatec.internal.ads.AdContent
import io.oblatec.internal.errors.AdError
import io.oblatec.internal.ui.SmoothProgressBar
import io.oblatec.internal.utils.DensityUtils
import io.oblatec.internal.utils.DimensionUtils
import io.oblatec.sdk.AdPosition
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.AdWebView
import io.oblatec.sdk.R

/**
 * Lays itself out as a banner; buildBanner returns this same view, or null when the ad has no MIME
 * type.
 */
internal class BannerView @JvmOverloads constructor(
    context: Activity,
    attrs: AttributeSet? = null
) : BaseAdView(context, attrs) {
    /**
     * Stays null until buildBanner runs, so any timerTick before that does not touch a progress
     * bar.
     */
    private var progressBarView: SmoothProgressBar? = null
    private val visualizerSize = AudioOnlyVisualizerSize(length = 24, space = 6, width = 6)
    /**
     * Starts at -1 so the first tick with any other value updates the progress bar.
     */
    private var lastTick = -1

    @Suppress("MagicNumber")
    fun buildBanner(
        ad: AdContent,
        listener: AdWebView.AdEventListener?,
        bannerAdType: AdUnit.PlacementType,
        visible: Boolean,
        onPageLoaded: () -> Unit
    ): FrameLayout? {
        // Throws IllegalArgumentException for any other position, which also makes the later cast
        // in the when block succeed.
        require(data.pos is AdPosition.BannerPosition) {"BannerView can be used only for BannerPosition"}

        background = ColorDrawable(Color.TRANSPARENT)
        systemUiVisibility = data.windowFlags
        val constants = BaseAdView
        visibility =
            if (constants.getAdViewVisibility(bannerAdType, visible)) View.VISIBLE else View.GONE

        // Reports AdError 8009 and returns null before any child view is added.
        if (ad.mimeType == null) {
            finishWithError(AdError(8009))
            return null
        }

        // The size is in dp and feeds three places: showAd, the outer layout size through dpToPx,
        // and the progress bar width through densityPixelsToPixels.
        val bannerWidth = 320
        val bannerHeight = 50

        webView.showAd(
            ad, bannerWidth, bannerHeight, bannerAdType, onPageLoaded = onPageLoaded
        )
        webView.listener = listener
        webView.audioOnlyVisualizer.setLines(7)
        webView.setAudioOnlySize(visualizerSize)
        webView.audioOnlyVisualizer.setSpeed(1.3f)
        webView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        val densityMultiplier = densityPixelsToPixelScale
        val adMarkSize = constants.AD_MARK_LAYOUT_SIZE
        val adMarkLayout = FrameLayout.LayoutParams(
            DensityUtils.densityPixelsToPixels(densityMultiplier, adMarkSize),
            DensityUtils.densityPixelsToPixels(densityMultiplier, adMarkSize),
            Gravity.BOTTOM or Gravity.END
        )
        // Places a square of AD_MARK_LAYOUT_SIZE dp at the bottom-end corner, raised by 2 dp.
        adMarkLayout.setMargins(0, 0, 0, DensityUtils.densityPixelsToPixels(densityMultiplier, 2))
        addAdMark(
            webView,
            adMarkLayout,
            false
        )
        val webViewLayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
        )
        // FrameLayout draws children in the order they are added, so the button strip and progress
        // bar added later sit above the web view.
        addView(webView, webViewLayoutParams)
        val cornerRadiusInPx =
            DensityUtils.densityPixelsToPixels(densityMultiplier, 4)
                .toFloat()

        val lineBarBackground = GradientDrawable()
        lineBarBackground.shape = GradientDrawable.RECTANGLE
        lineBarBackground.setColor(Color.BLACK)
        lineBarBackground.alpha = constants.LINEBAR_CORNER_TRANSPARENCY
        // Values come in x,y pairs for each corner, and only the left corners are rounded because
        // the strip sits against the top-end edge. For example, 4 dp at density 2 gives 8f px.
        val radii = floatArrayOf(
            cornerRadiusInPx,
            cornerRadiusInPx, // top-left
            0f, 0f, // top-right (sharp)
            0f, 0f, // bottom-right (sharp)
            cornerRadiusInPx,
            cornerRadiusInPx  // bottom-left
        )
        lineBarBackground.cornerRadii = radii

        val buttonContainer = LinearLayout(webView.context)
        val transition = LayoutTransition()
        // Animates the strip when its children are added or removed.
        buttonContainer.layoutTransition = transition
        buttonContainer.orientation = LinearLayout.HORIZONTAL
        buttonContainer.background = lineBarBackground
        val lineBarShape = GradientDrawable()
        val soundButtonSize = constants.ACTION_BUTTON_SIZE
        lineBarShape.setColor(Color.TRANSPARENT)

        val buttonShape = GradientDrawable()
        buttonShape.setColor(Color.TRANSPARENT)
        val soundButtonLayout = LinearLayout.LayoutParams(
            DensityUtils.densityPixelsToPixels(densityMultiplier, soundButtonSize),
            DensityUtils.densityPixelsToPixels(densityMultiplier, soundButtonSize)
        )
        setLineBarVisualizerBackground(lineBarShape)

        // Add the line bar visualizer
        if (ad.visualiserEnabled) {
            // With the visualizer turned off, the strip holds only the action button.
            buttonContainer.addView(
                lineBarVisualizer,
                soundButtonLayout
            )
        }

        addActionButton(
            buttonContainer,
            data.actionType,
            data.actionButtonDelayMillis,
            buttonShape
        )

        val buttonLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END
        )
        buttonLayout.setMargins(0, DensityUtils.densityPixelsToPixels(densityMultiplier, 2), 0, 0)
        addView(buttonContainer, buttonLayout)

        val bannerWidthPx = DimensionUtils.dpToPx(bannerWidth, context)
        val bannerHeightPx = DimensionUtils.dpToPx(bannerHeight, context)

        progressBarView = progressBar
        // The bar is the full banner width and 2 dp tall; the when block below replaces the TOP
        // gravity set here.
        val progressLayoutParams = FrameLayout.LayoutParams(
            DensityUtils.densityPixelsToPixels(densityMultiplier, bannerWidth),
            DensityUtils.densityPixelsToPixels(densityMultiplier, 2),
            Gravity.TOP
        )

        // The progress bar sits on the edge of the banner facing the screen content
        when (data.pos as AdPosition.BannerPosition) {
            // A banner at the bottom of the screen faces content above it, so the bar goes on its
            // top edge. TopCenter does the opposite.
            AdPosition.BannerPosition.BottomCenter -> {
                progressLayoutParams.gravity = Gravity.TOP
            }

            AdPosition.BannerPosition.TopCenter -> {
                progressLayoutParams.gravity = Gravity.BOTTOM
            }
        }
        addView(progressBarView, progressLayoutParams)

        // Sizes this view to the banner in pixels and centers it at the top of its FrameLayout
        // parent.
        layoutParams = FrameLayout.LayoutParams(
            bannerWidthPx,
            bannerHeightPx,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        )

        return this
    }

    /**
     * Each read builds a new, unattached bar, so buildBanner reads it once and keeps that instance
     * in progressBarView.
     */
    internal val progressBar: SmoothProgressBar
        get() {
            return SmoothProgressBar(context).apply {
                progressDrawable = ContextCompat.getDrawable(context, R.drawable.linear_progress_bar_drawable)
                // For a layered drawable, the background layer 0 gets the shared transparency and
                // only layer 1 is tinted with data.color. Any other drawable is tinted as a whole.
                val layers = progressDrawable as? LayerDrawable
                if (layers != null) {
                    layers.getDrawable(0).alpha =
                        BaseAdView.LINEBAR_CORNER_TRANSPARENCY
                    layers.getDrawable(1).setColorFilter(data.color, PorterDuff.Mode.SRC_IN)
                } else {
                    progressDrawable?.setColorFilter(
                        data.color,
                        PorterDuff.Mode.SRC_IN
                    )
                }

                // timerTick sets tick * 100, so the bar is full at tick 100. For example, tick 37
                // gives 3700 of 10000, which is 37%.
                max = 10000
            }
        }

    override fun timerTick(tick: Int) {
        super.timerTick(tick)

        // A repeated tick value skips setSmoothProgress, but webView.timerTick still runs on every
        // call.
        if (lastTick != tick) {
            progressBarView?.setSmoothProgress(tick * 100)
            lastTick = tick
        }
        webView.timerTick()
    }
}
