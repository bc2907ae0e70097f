package ua.fenvovan.mp.feature.readingplan

import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.reading_plans_delete
import ua.fenvovan.mp.shared.generated.resources.reading_plans_delete_confirm_message
import ua.fenvovan.mp.shared.generated.resources.reading_plans_delete_custom_confirm_message
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_overwrite
import ua.fenvovan.mp.shared.generated.resources.reading_plans_editor_overwrite_message
import ua.fenvovan.mp.shared.generated.resources.reading_plans_mark_until_today_confirm
import ua.fenvovan.mp.shared.generated.resources.reading_plans_mark_until_today_decline

/**
 * The click lambda is remembered with onEvent as its key, so recompositions reuse one instance and
 * a new lambda is built only when onEvent changes. Both answers send ConfirmMarkUntilToday, and
 * this one carries true.
 */
@androidx.compose.runtime.Composable()
private fun MarkUntilTodayConfirmButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(true)) } }
    ) {
        Text(stringResource(Res.string.reading_plans_mark_until_today_confirm))
    }
}

/**
 * Declining sends the same event with false instead of a separate dismiss event, and shares the
 * secondary style with confirming.
 */
@androidx.compose.runtime.Composable()
private fun MarkUntilTodayCancelButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.ConfirmMarkUntilToday(false)) } }
    ) {
        Text(stringResource(Res.string.reading_plans_mark_until_today_decline))
    }
}

/**
 * Deletion uses the destructive style, while the cancel button below sends DismissDeletePlan.
 */
@androidx.compose.runtime.Composable()
private fun DeletePlanConfirmButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    DestructiveActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.ConfirmDeletePlan) } }
    ) {
        Text(stringResource(Res.string.reading_plans_delete))
    }
}

@androidx.compose.runtime.Composable()
private fun DeletePlanDismissButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.DismissDeletePlan) } }
    ) {
        Text(stringResource(Res.string.common_cancel))
    }
}

/**
 * planName fills the placeholder of whichever message is chosen.
 */
@androidx.compose.runtime.Composable()
private fun DeletePlanMessage(state: ReadingPlansState, planName: kotlin.String) {
    // Custom plans get a different warning text than built-in ones
    Text(
        if (state.scheduleIsCustom) {
            stringResource(Res.string.reading_plans_delete_custom_confirm_message, planName)
        } else {
            stringResource(Res.string.reading_plans_delete_confirm_message, planName)
        }
    )
}

/**
 * Overwriting uses the destructive style, like deletion.
 */
@androidx.compose.runtime.Composable()
private fun OverwriteCustomPlanConfirmButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    DestructiveActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.ConfirmOverwriteCustomPlan) } }
    ) {
        Text(stringResource(Res.string.reading_plans_editor_overwrite))
    }
}

@androidx.compose.runtime.Composable()
private fun OverwriteCustomPlanDismissButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = remember(onEvent) { { onEvent(ReadingPlansUiEvent.DismissOverwriteCustomPlan) } }
    ) {
        Text(stringResource(Res.string.common_cancel))
    }
}

/**
 * The abbreviation fills the placeholder in the overwrite warning.
 */
@androidx.compose.runtime.Composable()
private fun OverwriteMessage(abbreviation: String) {
    Text(stringResource(Res.string.reading_plans_editor_overwrite_message, abbreviation))
}

/**
 * These are plain functions, not composables. They only wrap the editor's text in an event, so any
 * callback can call them.
 */
private fun CreateStepAbbreviationChanged(onEvent: (ReadingPlansUiEvent) -> Unit, abbreviation: String) {
    onEvent(ReadingPlansUiEvent.EditorAbbreviationChanged(abbreviation))
}

private fun CreateStepDescriptionChanged(onEvent: (ReadingPlansUiEvent) -> Unit, description: String) {
    onEvent(ReadingPlansUiEvent.EditorDescriptionChanged(description))
}
