package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.FenvoVanTextActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.FenvoVanAdaptiveDialogSurface
import ua.fenvovan.mp.common.ui.dialog.FenvoVanPortraitDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogBackHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalNightMode
import ua.fenvovan.mp.common.ui.style.FenvoVanTypographyTokens
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.widget.WidgetAppearance
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.widget_appearance_title
import ua.fenvovan.mp.shared.generated.resources.widget_reset_appearance
import ua.fenvovan.mp.shared.generated.resources.widget_settings_title
import ua.fenvovan.mp.shared.generated.resources.dialog_ok_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_action_save
import ua.fenvovan.mp.shared.generated.resources.dialog_action_cancel
import ua.fenvovan.mp.shared.generated.resources.menu_reset_settings

/**
 * Renders the widget settings dialog from the given state. Only the page flag and the
 * reset-confirmation flag are held locally; every other change is sent through onEvent.
 */
@Composable
fun WidgetSettingsScreen(state: WidgetSettingsState, onEvent: (WidgetSettingsUiEvent) -> Unit) {
    val isNightMode by LocalNightMode.current.isNight
    // Night colors apply only when the reading-file color override is on and night mode is active.
    // If either is off, the day colors are used.
    val useNightColors = state.overrideReadingFileColors && isNightMode
    /** Internal page navigation: false = paged settings, true = appearance & preview. */
    var onAppearancePage by remember { mutableStateOf(false) }
    // This flag is local, so the reset confirmation stays open across recompositions but is not
    // kept in WidgetSettingsState.
    var showResetAppearanceConfirm by remember { mutableStateOf(false) }

    // Dismissing the outer dialog by back press or by tapping outside is reported as Cancel, the
    // same as the cancel button.
    FenvoVanPortraitDialog(
        onDismissRequest = { onEvent(WidgetSettingsUiEvent.Cancel) },
        dismissOnBackPress = true,
    ) {
        FenvoVanAdaptiveDialogSurface(modifier = Modifier.fillMaxWidth()) {
            TaskDialogScaffold(
                header = {
                    if (onAppearancePage) {
                        // The appearance header offers reset, close (Cancel) and save (Confirm).
                        // Back does not change onAppearancePage here; it only sends NavigateBack.
                        TaskDialogBackHeader(
                            title = stringResource(Res.string.widget_appearance_title),
                            onBack = { onEvent(WidgetSettingsUiEvent.NavigateBack) },
                            additionalActions = {
                                SquareIconButton(
                                    onClick = { showResetAppearanceConfirm = true },
                                    icon = FenvoVanIcons.resetSettings,
                                    contentDescription = stringResource(Res.string.widget_reset_appearance),
                                )
                                TaskDialogCloseIconButton(onClick = { onEvent(WidgetSettingsUiEvent.Cancel) })
                                TaskDialogConfirmIconButton(
                                    onClick = { onEvent(WidgetSettingsUiEvent.Confirm) },
                                    contentDescription = stringResource(Res.string.dialog_ok_cd),
                                    title = stringResource(Res.string.dialog_action_save),
                                )
                            },
                        )
                    } else {
                        TaskDialogConfirmCancelHeader(
                            title = stringResource(Res.string.widget_settings_title),
                            onConfirm = { onEvent(WidgetSettingsUiEvent.Confirm) },
                            onCancel = { onEvent(WidgetSettingsUiEvent.Cancel) },
                        )
                    }
                },
            ) {
                // The appearance page fills the available size and is not wrapped in a scroll
                // container. Only the main page below scrolls.
                if (onAppearancePage) {
                    AppearanceAndPreviewPage(
                        state = state,
                        useNightColors = useNightColors,
                        onEvent = onEvent,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.Start,
                    ) { MainSettingsPage(state = state, onEvent = onEvent) }
                }
            }
            // The confirmation is a second dialog nested inside the outer surface. It is shown
            // only while the flag is set, and only the reset icon on the appearance header sets
            // it.
            if (showResetAppearanceConfirm) {
                // Back press and outside taps are turned off, so only the two buttons below can
                // close the confirmation.
                FenvoVanPortraitDialog(
                    onDismissRequest = { showResetAppearanceConfirm = false },
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ) {
                    FenvoVanAdaptiveDialogSurface(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(UiDimensions.spaceMd),
                            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                        ) {
                            Text(
                                text = "Reset widget image colors and spacing to defaults?",
                                style = FenvoVanTypographyTokens.titleMdM3,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                            ) {
                                // The test tags let UI tests find each button. Renaming them
                                // breaks those lookups.
                                FenvoVanTextActionButton(
                                    onClick = { showResetAppearanceConfirm = false },
                                    modifier = Modifier.testTag("widget_reset_appearance_confirm_cancel"),
                                ) { Text(text = stringResource(Res.string.dialog_action_cancel)) }
                                Spacer(modifier = Modifier.width(UiDimensions.spaceSm))
                                // The flag is cleared first, then SetAppearance is sent with a
                                // default-constructed WidgetAppearance. Confirm is not sent, so
                                // the outer dialog stays open and Save or Cancel still decides the
                                // outcome.
                                FenvoVanTextActionButton(
                                    onClick = {
                                        showResetAppearanceConfirm = false
                                        onEvent(WidgetSettingsUiEvent.SetAppearance(WidgetAppearance()))
                                    },
                                    modifier = Modifier.testTag("widget_reset_appearance_confirm_ok"),
                                ) { Text(text = stringResource(Res.string.menu_reset_settings)) }
                            }
                        }
                    }
                }
            }
        }
    }
}
