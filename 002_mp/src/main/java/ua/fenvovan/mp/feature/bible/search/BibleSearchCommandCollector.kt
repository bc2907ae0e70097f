/*
 * Turns each search command collected from a flow into a call on a lambda supplied by the host, or
 * into a write to a toast text state. The screen that holds this collector therefore performs
 * navigation, preference saving and sharing updates as the commands arrive.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest

/**
 * Holds no state besides the injected targets. The caller owns the MutableState and must read it
 * to show the copied-references text.
 */
internal class BibleSearchCommandCollector(
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    private val onVerseSelected: (moduleAbbreviation: String, reference: BibleReference) -> Unit,
    private val onOpenVersesInDifferentModules: (VersesInDifferentModulesRequest) -> Unit,
    private val onVersesSharingPreferencesChanged: (VersesSharingPreferences, VersesSharingAction) -> Unit,
    private val referencesCopiedToast: MutableState<String>,
) : FlowCollector<BibleSearchUiCommand> {

    override suspend fun emit(value: BibleSearchUiCommand) {
        // PersistPreferences and UpdateProfileContent both end in the same prefs callback.
        // ReferencesCopied only sets the state value, so whoever observes that state decides when
        // the toast appears.
        when (value) {
            is BibleSearchUiCommand.PersistPreferences ->
                onProfilePrefsChanged(value.content)
            is BibleSearchUiCommand.UpdateProfileContent ->
                onProfilePrefsChanged(value.content)
            is BibleSearchUiCommand.NavigateToVerse ->
                onVerseSelected(value.moduleAbbreviation, value.reference)
            is BibleSearchUiCommand.ReferencesCopied ->
                referencesCopiedToast.value = value.references
            is BibleSearchUiCommand.OpenVersesInDifferentModules ->
                onOpenVersesInDifferentModules(value.request)
            is BibleSearchUiCommand.VersesSharingPreferencesChanged ->
                onVersesSharingPreferencesChanged(value.preferences, value.action)
        }
    }

}
