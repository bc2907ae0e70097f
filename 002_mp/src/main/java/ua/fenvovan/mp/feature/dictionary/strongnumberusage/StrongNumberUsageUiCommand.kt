package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest

/**
 * Commands from the Strong number usage screen that the caller has to handle.
 */
sealed interface StrongNumberUsageUiCommand {
    /**
     * Asks the caller to open the reference in the module with this abbreviation.
     */
    data class NavigateToVerse(
        val moduleAbbreviation: String,
        val reference: BibleReference,
    ) : StrongNumberUsageUiCommand

    /** Forwards a "compare this verse across modules" request to the caller. */
    data class OpenVersesInDifferentModules(
        val request: VersesInDifferentModulesRequest,
    ) : StrongNumberUsageUiCommand

    /**
     * Carries no data, so one shared instance serves every request to open Bible module download.
     */
    data object OpenBibleModuleDownload : StrongNumberUsageUiCommand

    /**
     * Delivers the changed verse sharing preferences together with a sharing action in one
     * command, so the caller receives both at once.
     */
    data class VersesSharingPreferencesChanged(
        val preferences: VersesSharingPreferences,
        val action: VersesSharingAction,
    ) : StrongNumberUsageUiCommand

    /** Passes updated profile content to the caller. */
    data class UpdateProfileContent(val content: ProfilePrefs) : StrongNumberUsageUiCommand
}
