/*
 * Holds the values an ad request is built from, resolving the package name and the prefixed
 * default attributes once at construction.
 */
package io.oblatec.internal.request

import android.content.Context
import android.media.AudioManager
import io.oblatec.internal.attributes.AttributeDefaults
import io.oblatec.internal.utils.getDeviceVolumeStr

internal class AdRequestParams(
    internal val appKey: String,
    context: Context,
    private val audioManager: AudioManager
) {
    internal val bundleId: String = context.packageName

    // Default attributes, each key prefixed with "x-"
    internal val attributeMap: Map<String, String> =
        AttributeDefaults
            .defaults
            .associate { "x-${it.key}" to it.value }

    /**
     * Asks the audio manager on every call, so the volume string stays current.
     */
    internal fun getDeviceVolumeStr() = audioManager.getDeviceVolumeStr()
}
