/*
 * Translates each reading-plans UI command, as it is emitted into a flow collection, into a call
 * on one of three callbacks supplied by the caller. The when covers every command case.
 */
package ua.fenvovan.mp.feature.dashboard

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.readingplan.ReadingPlansUiCommand

private class ReadingPlansCommandCollector<T>(
    private val onDismiss: () -> Unit,
    private val onItemSelected: (BibleReference, ReadingPlanItem, Boolean) -> Unit,
    private val onProfilePrefsChanged: (ProfilePrefs) -> Unit,
) : FlowCollector<ReadingPlansUiCommand> {

    override suspend fun emit(value: ReadingPlansUiCommand) {
        when (value) {
            ReadingPlansUiCommand.Dismiss -> onDismiss()
            is ReadingPlansUiCommand.NavigateToItem -> {
                // Passes the reference, the plan item and the jumpToBeginning flag in the order
                // the callback declares them.
                onItemSelected(value.reference, value.item, value.jumpToBeginning)
            }
            is ReadingPlansUiCommand.UpdateProfileContent -> onProfilePrefsChanged(value.content)
            // This command is accepted but does nothing here, and no callback is invoked.
            ReadingPlansUiCommand.OpenReadingPlanModuleManagement -> Unit
        }
    }

}
