package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding

private val ModuleAbbreviationMinWidth = 40.dp

private val ModuleAbbreviationGap = UiDimensions.spaceLg

private val ModuleAbbreviationMaxWidth = 96.dp

/**
 * App-styled widget configuration screen.
 *
 * Back on the Appearance page navigates back; on any other page it cancels the screen.
 */
@Composable
fun WidgetSettingsScreen(
    state: WidgetSettingsState,
    hostSize: IntSize,
    useNightColors: Boolean,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val onAppearancePage = state.page == WidgetSettingsPage.APPEARANCE
    // Local (transient) dialog state, not kept across a config change.
    val showResetAppearanceConfirm = remember { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Keyed on the page flag and onEvent so the lambda is rebuilt when either changes; without
        // the keys it would keep the first page's value and send the wrong event on back.
        val onBack = remember(onAppearancePage, onEvent) {
            {
                if (onAppearancePage) onEvent(WidgetSettingsUiEvent.NavigateBack)
                else onEvent(WidgetSettingsUiEvent.Cancel)
            }
        }
        TaskDialogScaffold(
            hostSize = hostSize,
            onRequestDismiss = onBack,
            modifier = Modifier.fillMaxSize(),
            contentPadding = dialogListBodyPadding(),
            header = { WidgetSettingsScaffoldContent(onAppearancePage, onEvent, showResetAppearanceConfirm) },
            actions = { WidgetSettingsTitle() },
        ) {
            WidgetSettingsBody(onAppearancePage, state, useNightColors, onEvent, this)
        }

        // The dialog is composed only while the flag is set; clearing it through onDismiss removes
        // it on the next recomposition.
        if (showResetAppearanceConfirm.value) {
            // No keys are needed because the captured state holder is itself remembered and stays
            // the same object for the life of this composable.
            val onDismiss = remember {
                { showResetAppearanceConfirm.value = false }
            }
            AppAlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = { ResetAppearanceDialogText(onEvent, showResetAppearanceConfirm) },
                dismissButton = { ResetAppearanceDialogActions(showResetAppearanceConfirm) },
                text = { ResetAppearanceConfirmText() },
            )
        }
    }
}
