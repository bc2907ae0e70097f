package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_explanation
import ua.fenvovan.mp.shared.generated.resources.import_picker_unavailable
import ua.fenvovan.mp.shared.generated.resources.import_select_folder

@Composable
fun ImportScreen(
    hostSize: IntSize,
    state: ImportState,
    groupedCandidates: List<ImportCandidateGroup>,
    onEvent: (ImportUiEvent) -> Unit,
) {
    // Dismissal is only reported as RequestClose, and the event handler decides whether the dialog
    // actually closes.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(ImportUiEvent.RequestClose) },
        // The confirmation list uses the list-body padding; every other phase uses the regular content padding.
        contentPadding = if (state.phase == ImportPhase.CONFIRM) dialogListBodyPadding() else dialogContentPadding(),
        primaryAction = { importScreenLambda1(onEvent = onEvent) },
        secondaryAction = { importScreenLambda2(state = state, onEvent = onEvent) },
    ) {
        importScreenLambda3(
            state = state,
            onEvent = onEvent,
            groupedCandidates = groupedCandidates,
        )
    }
}

/**
 * Lays out the explanation, then either the picker action or its notice, then any pending error.
 */
@Composable
private fun ImportIdleBody(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.import_explanation),
            style = MaterialTheme.typography.bodySmall,
            color = interfaceStyleColors().ancillaryText,
        )
        // Without a picker, a notice replaces the select button, so this body never sends
        // SelectFiles in that case.
        if (!state.pickerAvailable) {
            ErrorMessage(message = stringResource(Res.string.import_picker_unavailable))
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Enabled only in the IDLE phase. In any other phase the button stays visible but
                // disabled, so a second selection cannot be started.
                PrimaryActionButton(
                    onClick = { onEvent(ImportUiEvent.SelectFiles) },
                    enabled = state.phase == ImportPhase.IDLE,
                ) {
                    Text(text = stringResource(Res.string.import_select_folder))
                }
            }
        }
        // Shown after the picker check and independent of it, so the unavailable-picker notice and
        // a state error can appear together.
        state.errorMessage?.let { errorMessage ->
            ErrorMessage(message = errorMessage)
        }
    }
}
