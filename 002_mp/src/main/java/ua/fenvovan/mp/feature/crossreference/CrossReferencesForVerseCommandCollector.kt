/*
 * Routes each command from the cross-references view model to its side effect. Those effects are
 * navigation, text sharing, a copied-references toast, or the profile and sharing-preference
 * callbacks. The class keeps no state of its own, and every effect goes through a function or
 * state handed in by its owner. Commands are handled one per emit call.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import ua.fenvovan.mp.di.CrossReferencesForVerseFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

internal class CrossReferencesForVerseCommandCollector(
    private val onGoToReference: (BibleReference) -> Unit,
    private val dependencies: CrossReferencesForVerseFeatureDependencies,
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    private val onVersesSharingPreferencesChanged: (VersesSharingPreferences, VersesSharingAction) -> Unit,
    private val referencesCopiedToastDelegate: MutableState<String?>,
) : FlowCollector<CrossReferencesForVerseUiCommand> {
    override suspend fun emit(value: CrossReferencesForVerseUiCommand) {
        // A new command type gets no effect until it has a branch here.
        when (val command = value) {
            is CrossReferencesForVerseUiCommand.GoToReference -> {
                onGoToReference(command.reference)
            }

            is CrossReferencesForVerseUiCommand.ShareText -> {
                // Sharing goes through the feature's text-share dependency, not a constructor
                // callback.
                dependencies.textShare.shareText(command.text, command.subject)
            }

            is CrossReferencesForVerseUiCommand.ReferencesCopied -> {
                // The toast text is handed over as Compose state rather than a callback, so
                // anything reading that state picks up the new references.
                referencesCopiedToastDelegate.value = command.references
            }

            is CrossReferencesForVerseUiCommand.UpdateProfileContent -> {
                onProfilePrefsChanged(command.content)
            }

            is CrossReferencesForVerseUiCommand.VersesSharingPreferencesChanged -> {
                // The sharing action travels with the new preferences, so the callback knows which
                // action caused the change.
                onVersesSharingPreferencesChanged(command.preferences, command.action)
            }
        }
    }
}
