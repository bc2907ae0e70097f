/*
 * Turns the verses-comparison screen's UI commands into side effects outside the screen. It is
 * given to collect on the command flow. For each command, emit either calls one of the host
 * callbacks from the constructor or, for ShareText, passes the text and subject to the shared text
 * service in dependencies. Commands are handled one at a time in the order they arrive.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.flow.FlowCollector

import ua.fenvovan.mp.di.VersesInDifferentModulesFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

/** Forwards UI commands to the host callbacks and to text sharing. */
internal class VersesInDifferentModulesCommandCollector(
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    private val onVersesSharingPreferencesChanged: (VersesSharingPreferences, VersesSharingAction) -> Unit,
    private val onGoToModule: (String, BibleReference) -> Unit,
    private val dependencies: VersesInDifferentModulesFeatureDependencies,
) : FlowCollector<VersesInDifferentModulesUiCommand> {

    /**
     * The callbacks run directly inside emit, so a slow callback holds up the next command until
     * it returns.
     */
    override suspend fun emit(value: VersesInDifferentModulesUiCommand) {
        when (value) {
            is VersesInDifferentModulesUiCommand.PersistProfilePrefs ->
                onProfilePrefsChanged(value.content)

            is VersesInDifferentModulesUiCommand.VersesSharingPreferencesChanged ->
                onVersesSharingPreferencesChanged(value.preferences, value.action)

            is VersesInDifferentModulesUiCommand.GoToModule ->
                onGoToModule(value.moduleAbbreviation, value.reference)

            is VersesInDifferentModulesUiCommand.ShareText ->
                dependencies.textShare.shareText(value.text, value.subject)
        }
    }
}
