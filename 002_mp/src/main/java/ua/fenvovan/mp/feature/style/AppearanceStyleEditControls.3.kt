package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_day_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_dialog_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_night_cd

/**
 * Edits a day/night colour pair in one row. onColorChange always receives the whole pair, with
 * only the edited side replaced.
 */
@Composable
public fun AppearanceStyleDayNightColorRow(
    label: String,
    color: DayNightColor,
    previewAppearanceMode: AppearanceMode,
    onColorChange: (DayNightColor) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    warning: String? = null,
    showLabel: Boolean = true,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    // Holds the side whose colour is being edited in the picker; null means no dialog is open.
    var editingDay by remember { mutableStateOf<Boolean?>(null) }
    val colors = interfaceStyleColors()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label area pushes both swatches to the end of the row, with or without a label.
        if (showLabel) {
            Column(modifier = Modifier.weight(1f)) {
                AppearanceStyleSettingLabel(label = label, previewTarget = previewTarget)
                // A null description or warning adds nothing to the label column.
                description?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.ancillaryText) }
                warning?.let { ErrorMessage(it) }
            }
        } else {
            Box(modifier = Modifier.weight(1f))
        }
        // Each swatch shows one side's colour; tapping it opens the picker for that side.
        AppearanceStyleColorSwatch(color.day, previewAppearanceMode != AppearanceMode.NIGHT, stringResource(Res.string.appearance_style_edit_color_day_cd)) { editingDay = true }
        // The two flags are complementary, so exactly one swatch is marked for the preview mode,
        // and any mode other than NIGHT counts as day.
        AppearanceStyleColorSwatch(color.night, previewAppearanceMode == AppearanceMode.NIGHT, stringResource(Res.string.appearance_style_edit_color_night_cd)) { editingDay = false }
    }
    // The picker is composed only while a side is selected. The confirm handler is keyed on the
    // current colour, so the side that is not being edited always comes from the latest value
    // rather than one captured when the dialog opened.
    editingDay?.let { editingIsDay ->
        AppearanceStyleColorPickerDialog(
            title = stringResource(Res.string.appearance_style_edit_color_dialog_title, label),
            initialValue = if (editingIsDay) color.day else color.night,
            onDismiss = { editingDay = null },
            onConfirm = remember(onColorChange, editingIsDay, color) {
                { newHex ->
                    onColorChange(if (editingIsDay) DayNightColor(newHex, color.night) else DayNightColor(color.day, newHex))
                    // Closing happens after the change is reported, so a confirm sends exactly one
                    // update and then dismisses.
                    editingDay = null
                }
            },
        )
    }
}
