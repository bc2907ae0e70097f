/*
 * Holds one tap action per screen quarter and picks the action for a tap from which horizontal and
 * vertical halves it hit; DEFAULT reads the profile defaults again on every access.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class ScreenQuartersTapActions(
    val leftTop: ScreenQuarterTapAction,
    val rightTop: ScreenQuarterTapAction,
    val leftBottom: ScreenQuarterTapAction,
    val rightBottom: ScreenQuarterTapAction,
) {
    /**
     * For example, leftHalf false and topHalf false match none of the first three branches, so the
     * tap falls to rightBottom.
     */
    fun actionFor(leftHalf: Boolean, topHalf: Boolean): ScreenQuarterTapAction = when {
        leftHalf && topHalf -> leftTop
        !leftHalf && topHalf -> rightTop
        leftHalf && !topHalf -> leftBottom
        else -> rightBottom
    }

    companion object {
        val DEFAULT: ScreenQuartersTapActions
            get() = ProfilePrefsDefaults.common.bible.interaction.screenQuartersTapActions
    }
}
