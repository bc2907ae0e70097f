/*
 * Holds the settings for editing remarks and gives two ways to get them: the shared defaults or a
 * given ProfilePrefs.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BibleRemarkEditingPreferences(
    val startMode: BibleRemarkEditingStartMode,
    val capitalizeSentences: Boolean,
    val recognizeModuleAbbreviationsInReferences: Boolean,
    val autoHyperlinkBibleReferencesAsYouType: Boolean,
) {
    companion object {
        val DEFAULT: BibleRemarkEditingPreferences
            get() = ProfilePrefsDefaults.common.bible.remarkEditing

        /**
         * A plain field read of content.bible.remarkEditing, with no check and no fallback to
         * DEFAULT.
         */
        fun from(content: ProfilePrefs): BibleRemarkEditingPreferences = content.bible.remarkEditing
    }
}
