/*
 * Copies a size setting's length, space and width onto the web view's audio-only visualizer.
 */
package io.oblatec.internal.banner

import io.oblatec.sdk.AdWebView

internal fun AdWebView.setAudioOnlySize(size: AudioOnlyVisualizerSize) {
    audioOnlyVisualizer.length = size.length
    audioOnlyVisualizer.space = size.space
    audioOnlyVisualizer.width = size.width
}
