/*
 * Dispatches each RemarksReviewUiCommand by its type. Navigation goes to onRemarkSelected, copied
 * references are written into the shared toast state, and profile changes go out through
 * onProfilePrefsChanged. An export update does not carry whole prefs. It is merged into the
 * profilePrefs value captured when the collector was built, so the result reflects that snapshot
 * and not any later prefs.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Binds ViewModel commands to host-owned callbacks and local UI state.
 */
internal class RemarksReviewCommandCollector(
    private val onRemarkSelected: (String, BibleReference) -> Unit,
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    private val profilePrefs: ProfilePrefs,
    private val referencesCopiedToast: MutableState<String?>,
) : FlowCollector<RemarksReviewUiCommand> {
    override suspend fun emit(command: RemarksReviewUiCommand) {
        when (command) {
            is RemarksReviewUiCommand.NavigateToRemark ->
                onRemarkSelected(command.moduleAbbreviation, command.reference)
            is RemarksReviewUiCommand.ReferencesCopied -> {
                // Stores the copied reference text in the state the host reads, replacing any
                // earlier value.
                referencesCopiedToast.value = command.references
            }
            is RemarksReviewUiCommand.UpdateProfileContent -> {
                // Forwards the replacement prefs exactly as given, with no merge against the
                // captured profilePrefs.
                onProfilePrefsChanged(command.content)
            }
            is RemarksReviewUiCommand.ExportProfileUpdated -> {
                // Only the four last-exported commentary fields under bible.remarks change; every
                // other field keeps its value from the captured profilePrefs.
                onProfilePrefsChanged(
                    profilePrefs.copy(
                        bible = profilePrefs.bible.copy(
                            remarks = profilePrefs.bible.remarks.copy(
                                lastExportedCommentaryAbbreviation = command.values.abbreviation,
                                lastExportedCommentaryDescription = command.values.description,
                                lastExportedCommentaryAdditionalInfo = command.values.additionalInfo,
                                lastExportedCommentaryLanguage = command.values.language,
                            ),
                        ),
                    ),
                )
            }
        }
    }
}
