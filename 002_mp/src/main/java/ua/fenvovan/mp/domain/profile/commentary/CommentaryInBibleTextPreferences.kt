/*
 * Holds the settings for showing commentary entries inside Bible text: the entry list, whether
 * several links collapse into one, and the label for that link. normalized() cleans the data, and
 * the companion reads defaults or a profile's stored values.
 */
package ua.fenvovan.mp.domain.profile.commentary

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class CommentaryInBibleTextPreferences(
    val items: List<CommentaryInBibleTextEntry>,
    val collapseMultipleLinks: Boolean = false,
    val collapsedLinkText: String = "",
) {
    /**
     * Each entry is normalized before the filter, so entries whose abbreviation becomes empty
     * after normalization are dropped.
     */
    fun normalized(): CommentaryInBibleTextPreferences =
        copy(
            items = items
                .map(CommentaryInBibleTextEntry::normalized)
                .filter { it.moduleAbbreviation.isNotEmpty() },
            collapsedLinkText = collapsedLinkText.trim(),
        )

    /**
     * A blank label, such as "  ", yields localizedDefault, even when the preferences were never
     * normalized.
     */
    fun resolvedCollapsedLinkText(localizedDefault: String): String =
        collapsedLinkText.ifBlank { localizedDefault }

    companion object {
        /**
         * This is a getter, so the shared defaults are read on every access.
         */
        val DEFAULT: CommentaryInBibleTextPreferences
            get() = ProfilePrefsDefaults.common.commentary.inBibleText

        fun from(content: ProfilePrefs): CommentaryInBibleTextPreferences = content.commentary.inBibleText
    }
}
