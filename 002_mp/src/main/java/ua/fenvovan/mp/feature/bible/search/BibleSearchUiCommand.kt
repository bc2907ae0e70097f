/*
 * A closed set of commands that Bible search emits. They cover saving or updating profile
 * preferences, opening a verse, reporting copied references, comparing verses across modules and
 * recording changed sharing preferences.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest

/**
 * Because the interface is sealed, an exhaustive when over it fails to compile once a new command
 * is added. This points to every handler that must change.
 */
sealed interface BibleSearchUiCommand {
    data class PersistPreferences(
        val content: ProfilePrefs,
    ) : BibleSearchUiCommand

    data class UpdateProfileContent(
        val content: ProfilePrefs,
    ) : BibleSearchUiCommand

    /**
     * The module abbreviation travels with the reference, so the verse opens in that specific
     * module.
     */
    data class NavigateToVerse(
        val moduleAbbreviation: String,
        val reference: BibleReference,
    ) : BibleSearchUiCommand

    /**
     * The references arrive as one String, not as a list of BibleReference values.
     */
    data class ReferencesCopied(
        val references: String,
    ) : BibleSearchUiCommand

    data class OpenVersesInDifferentModules(
        val request: VersesInDifferentModulesRequest,
    ) : BibleSearchUiCommand

    data class VersesSharingPreferencesChanged(
        val preferences: VersesSharingPreferences,
        val action: VersesSharingAction,
    ) : BibleSearchUiCommand
}
