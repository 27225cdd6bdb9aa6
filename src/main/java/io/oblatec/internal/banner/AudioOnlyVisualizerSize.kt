package io.oblatec.internal.banner

/**
 * Bundles the three sizes BannerView passes to setAudioOnlySize together.
 */
internal data class AudioOnlyVisualizerSize(val length: Int, val space: Int, val width: Int)
