/*
 * Converts an internal ad error into the public close reason reported for an ad unit.
 */
package io.oblatec.internal.closereason

import io.oblatec.internal.error.AdError2
import io.oblatec.sdk.AdUnit

internal object CloseReasonMapper {
    /**
     * Unlisted codes, such as 9000, fall through to Other.
     */
    fun map(error: AdError2): AdUnit.CloseReason = when (error.errorCode) {
        8010 -> AdUnit.CloseReason.AdRemovedByDev
        8011 -> AdUnit.CloseReason.AdExpired
        8012 -> AdUnit.CloseReason.UserClose
        else -> AdUnit.CloseReason.Other
    }
}
