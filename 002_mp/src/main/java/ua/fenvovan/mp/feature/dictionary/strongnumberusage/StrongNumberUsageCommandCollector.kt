/*
 * Receives UI commands from a flow and forwards each one to the callback the caller supplied for
 * that kind, passing the command's fields as the callback's arguments. It holds no state of its
 * own, so it only dispatches, in the order the commands arrive.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest

internal data class StrongNumberUsageCommandCollector(
    private val onNavigateToVerse: (String, BibleReference) -> Unit,
    private val onOpenVersesInDifferentModules: (VersesInDifferentModulesRequest) -> Unit,
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    private val onVersesSharingPreferencesChanged: (VersesSharingPreferences, VersesSharingAction) -> Unit,
    private val onDownloadMoreModules: () -> Unit,
) : FlowCollector<StrongNumberUsageUiCommand> {
    override suspend fun emit(value: StrongNumberUsageUiCommand) {
        // OpenBibleModuleDownload is matched without is, so it is a single object compared by
        // equality; the other branches smart-cast value to read their fields.
        when (value) {
            is StrongNumberUsageUiCommand.NavigateToVerse ->
                onNavigateToVerse(value.moduleAbbreviation, value.reference)

            is StrongNumberUsageUiCommand.OpenVersesInDifferentModules ->
                onOpenVersesInDifferentModules(value.request)

            is StrongNumberUsageUiCommand.UpdateProfileContent ->
                onProfilePrefsChanged(value.content)

            is StrongNumberUsageUiCommand.VersesSharingPreferencesChanged ->
                onVersesSharingPreferencesChanged(value.preferences, value.action)

            StrongNumberUsageUiCommand.OpenBibleModuleDownload ->
                onDownloadMoreModules()
        }
    }
}
