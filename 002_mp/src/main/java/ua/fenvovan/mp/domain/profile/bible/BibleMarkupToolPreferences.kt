/*
 * Keeps markup tool choices as plain indices; DEFAULT reads them from the shared profile defaults,
 * and from() reads them from a given profile's Bible section.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleMarkupToolPreferences(
    val wordHighlightingColorIndex: Int,
    val underlineColorIndex: Int,
    val underlineTypeIndex: Int,
) {
    companion object {
        val DEFAULT: BibleMarkupToolPreferences
            get() = ProfilePrefsDefaults.common.bible.markupTools

        fun from(content: ProfilePrefs): BibleMarkupToolPreferences = content.bible.markupTools
    }
}
