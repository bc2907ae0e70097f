/*
 * Groups a profile's commentary settings: per-verse, in-text and search preferences plus a
 * nullable copy-on-click flag. DEFAULT reads shared defaults on each access.
 */
package ua.fenvovan.mp.domain.profile.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class CommentaryProfileContent(
    val forVerse: CommentaryForVersePreferences,
    val inBibleText: CommentaryInBibleTextPreferences,
    val search: CommentarySearchPreferences,
    val copyingOnClickInCommentaryForVerse: Boolean?,
) {
    companion object {
        val DEFAULT: CommentaryProfileContent
            get() = ProfilePrefsDefaults.common.commentary
    }
}
