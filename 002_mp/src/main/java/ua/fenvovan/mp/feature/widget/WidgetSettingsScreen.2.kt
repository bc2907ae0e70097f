package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTabRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.widget.WidgetMode

/**
 * Shows the common controls first; the mode tabs and each mode's settings follow once state is
 * loaded.
 */
@Composable
private fun MainSettingsPage(
    state: WidgetSettingsState,
    onEvent: (WidgetSettingsUiEvent) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        CommonWidgetControls(state = state, onEvent = onEvent)
        PrimaryActionButton(
            onClick = { onEvent(WidgetSettingsUiEvent.OpenAppearancePage) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(Res.string.widgets_appearance))
        }
    }

    // Mode tabs and mode-specific settings are shown only once loading has finished
    if (state.isLoading) return

    // Tabs follow the declaration order of WidgetMode. The selected tab is read from state, so a
    // tap shows only after SetMode is applied.
    TaskDialogTabRow(
        items = WidgetMode.entries,
        selectedItem = state.instance.mode,
        onItemSelected = { onEvent(WidgetSettingsUiEvent.SetMode(it)) },
        itemLabel = { mode ->
            stringResource(
                when (mode) {
                    // Both whens over WidgetMode must cover every entry, so a new mode needs a
                    // label here and a settings branch below.
                    WidgetMode.RANDOM_VERSE -> Res.string.widgets_random_verse
                    WidgetMode.READING_PLAN -> Res.string.widgets_reading_plan
                    WidgetMode.ANNOTATIONS -> Res.string.widgets_annotation
                },
            )
        },
    )

    Column(
        modifier = Modifier.padding(horizontal = dialogHorizontalPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // Only the selected mode's settings are composed.
        when (state.instance.mode) {
            WidgetMode.RANDOM_VERSE -> RandomVerseSettings(state = state, onEvent = onEvent)
            WidgetMode.READING_PLAN -> ReadingPlanSettings(state = state, onEvent = onEvent)
            WidgetMode.ANNOTATIONS -> AnnotationSettings(state = state, onEvent = onEvent)
        }
    }
}
