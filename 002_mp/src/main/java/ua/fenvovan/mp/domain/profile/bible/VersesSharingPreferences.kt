/*
 * Holds the ids of the settings sets chosen for copying and for sharing verses, together with the
 * sets themselves, and maps each VersesSharingAction to its active id and settings. Instances are
 * read out of a profile's bible sharing prefs through the companion factories. They are immutable,
 * so every change returns a new copy.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsSets
import ua.fenvovan.mp.domain.profile.Profile
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Preferences for copying and sharing verses. It includes:
 *  - identifiers of the settings sets used for copying and sharing verses
 *  - the sets themselves
 */
data class VersesSharingPreferences(
    val copyingSetId: String = "main",
    val sharingSetId: String = "main",
    val sets: VersesSharingSettingsSets = VersesSharingSettingsSets()
) {

    fun activeSetId(action: VersesSharingAction) = when (action) {
        VersesSharingAction.COPY -> copyingSetId
        VersesSharingAction.SHARE -> sharingSetId
    }

    /**
     * Returns a new instance with only the given action's id replaced; the other action's id and
     * the sets stay as they were.
     */
    fun withActiveSetId(action: VersesSharingAction, setId: String) = when (action) {
        VersesSharingAction.COPY -> copy(copyingSetId = setId)
        VersesSharingAction.SHARE -> copy(sharingSetId = setId)
    }

    /**
     * Resolves the action to its set id first, then looks that id up in sets.
     */
    fun activeSettings(action: VersesSharingAction): VersesSharingSettings {
        return sets.settingsFor(activeSetId(action))
    }

    companion object {

        fun from(profile: Profile): VersesSharingPreferences = from(profile.prefs)

        fun from(content: ProfilePrefs): VersesSharingPreferences {
            return content.bible.sharing.run {
                VersesSharingPreferences(copyingSetId, sharingSetId, settingsSets)
            }
        }

        /**
         * Unlike from, this lets a caller override either id while keeping the stored sets; with
         * both defaults it builds the same value as from(content).
         */
        fun fromProfilePrefs(
            content: ProfilePrefs,
            copyingSetId: String = content.bible.sharing.copyingSetId,
            sharingSetId: String = content.bible.sharing.sharingSetId
        ): VersesSharingPreferences {
            return VersesSharingPreferences(
                copyingSetId,
                sharingSetId,
                content.bible.sharing.settingsSets
            )
        }

    }

}
