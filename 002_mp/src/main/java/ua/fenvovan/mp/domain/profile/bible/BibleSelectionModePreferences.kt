/*
 * Carries two word-selection flags for the Bible view, reading them from profile preferences or
 * their defaults and writing them back through nested copies.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleSelectionModePreferences(
    val selectIndividualWords: Boolean,
    val cancelIndividualWordsSelectionModeAfterUsage: Boolean,
) {
    companion object {
        /**
         * A getter, so the default is looked up again on every access instead of being fixed when
         * the companion initializes.
         */
        val DEFAULT: BibleSelectionModePreferences
            get() = ProfilePrefsDefaults.common.bible.selectionMode

        fun from(content: ProfilePrefs): BibleSelectionModePreferences {
            return content.bible.selectionMode
        }
    }
}

fun ProfilePrefs.withSelectionModePreferences(
    preferences: BibleSelectionModePreferences,
): ProfilePrefs {
    // Both levels are copied because selectionMode sits inside bible, and only selectionMode is
    // replaced.
    return copy(bible = bible.copy(selectionMode = preferences))
}
