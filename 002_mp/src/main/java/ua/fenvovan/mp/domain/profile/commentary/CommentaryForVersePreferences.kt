/*
 * Settings for picking commentaries for a verse; DEFAULT and from() both read the nested
 * commentary.forVerse entry, taken from the profile defaults or from the given prefs.
 */
package ua.fenvovan.mp.domain.profile.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Commentary picker settings.
 */
data class CommentaryForVersePreferences(
    val excludedModuleAbbreviations: List<String>,
    val selectionFromModuleSet: Boolean,
    val moduleSetName: String?,
) {
    companion object {
        val DEFAULT: CommentaryForVersePreferences
            get() = ProfilePrefsDefaults.common.commentary.forVerse

        fun from(content: ProfilePrefs): CommentaryForVersePreferences =
            content.commentary.forVerse
    }
}
