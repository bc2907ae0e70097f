package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ua.fenvovan.mp.R
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding

/**
 * Right-aligned confirmation buttons; the state flags decide which ones appear.
 */
@Composable
private fun ImportConfirmActions(
    state: ImportState,
    onEvent: (ImportUiEvent) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dialogContentPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.End
    ) {
        // Nothing importable: only a button that dismisses the confirmation
        if (!state.hasSupported) {
            // Click lambdas are remembered per onEvent instance, keeping a stable callback across
            // recompositions.
            PrimaryActionButton(
                onClick = remember(onEvent) { { onEvent(ImportUiEvent.CancelConfirm) } }
            ) {
                Text(stringResource(R.string.common_ok))
            }
            // Returns from the Column content only, so no apply buttons are emitted when nothing
            // is supported.
            return@Column
        }

        // Partial actions appear only when they have targets: adding needs new entries, updating
        // needs existing ones.
        if (state.hasNew) {
            SecondaryActionButton(
                onClick = remember(onEvent) { { onEvent(ImportUiEvent.ApplyAddOnly) } },
                enabled = state.hasSelectedSupported
            ) {
                Text(stringResource(R.string.imp_action_add_new))
            }
        }
        if (state.hasExisting) {
            SecondaryActionButton(
                onClick = remember(onEvent) { { onEvent(ImportUiEvent.ApplyUpdateOnly) } },
                enabled = state.hasSelectedSupported
            ) {
                Text(stringResource(R.string.imp_action_update_existing))
            }
        }
        // Apply-all is always offered once anything is supported, and stays disabled until a
        // supported entry is selected.
        PrimaryActionButton(
            onClick = remember(onEvent) { { onEvent(ImportUiEvent.ApplyAll) } },
            enabled = state.hasSelectedSupported
        ) {
            Text(stringResource(R.string.imp_action_apply_all))
        }
    }
}
