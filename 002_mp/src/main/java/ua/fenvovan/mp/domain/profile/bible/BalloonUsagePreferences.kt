/*
 * Immutable set of balloon toggles kept in a profile's Bible preferences.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BalloonUsagePreferences(
    val openingInBalloonFootnote: Boolean,
    val openingInBalloonCommentary: Boolean,
    val openingInBalloonDictionaryTopic: Boolean,
    val openingInBalloonStrongTopic: Boolean,
    val showControlButtonsUnderBalloon: Boolean,
    val limitedToWindow: Boolean,
) {
    companion object {
        /**
         * A getter, so each access reads ProfilePrefsDefaults anew instead of caching one value.
         */
        val DEFAULT: BalloonUsagePreferences
            get() = ProfilePrefsDefaults.common.bible.balloon
    }
}
