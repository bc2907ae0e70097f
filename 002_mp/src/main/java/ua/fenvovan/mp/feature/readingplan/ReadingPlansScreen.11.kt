package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fenvovan_mp.shared.generated.resources.*
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * Body of the reading plans dialog: a loading indicator, the plan editor, the opened schedule,
 * or the step for the chosen direction.
 */
@Composable
private fun ColumnScope.readingPlansScreenContent(
    state: ReadingPlansState,
    profilePrefs: ProfilePrefs,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // The spinner replaces the body only when no editor is open and the user is on the direction
    // choice or TODAY. While BROWSE or SETTINGS load, their steps stay on screen.
    if (state.isLoading && state.editor == null &&
        (state.direction == null || state.direction == ReadingPlansDirection.TODAY)
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(dialogHorizontalPadding()),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else if (state.editor != null) {
        // Branch order sets precedence: an open editor wins over an opened schedule, and both win
        // over whatever direction is set.
        CreateStep(state.editor, profilePrefs, onEvent)
    } else if (state.scheduleAbbreviation != null) {
        ScheduleStep(state, onEvent)
    } else if (state.direction == null) {
            // No direction has been chosen yet, so the user picks one first.
            DirectionStep(onEvent)
    } else if (state.direction == ReadingPlansDirection.TODAY) {
        ReadingPlansTodayContent(state, onEvent)
    } else if (state.direction == ReadingPlansDirection.BROWSE) {
        BrowseStep(state, onEvent)
    } else if (state.direction == ReadingPlansDirection.SETTINGS) {
        SettingsStep(state, onEvent)
    } else if (state.direction == ReadingPlansDirection.CREATE) {
        // No separate content for this direction.
    }
}

@Composable
private fun confirmDeactivateButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(ReadingPlansUiEvent.ConfirmDeactivate) },
    ) {
        Text(stringResource(Res.string.reading_plans_deactivate))
    }
}

/**
 * Both dismiss buttons use the generic cancel label; only the event they send differs.
 */
@Composable
private fun dismissDeactivateButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(ReadingPlansUiEvent.DismissDeactivateConfirm) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun confirmClearProgressButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(ReadingPlansUiEvent.ConfirmClearProgressForStartDate) },
    ) {
        Text(stringResource(Res.string.reading_plans_confirm_clear_progress_button))
    }
}

@Composable
private fun dismissClearProgressButton(onEvent: (ReadingPlansUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(ReadingPlansUiEvent.DismissClearProgressForStartDate) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}
