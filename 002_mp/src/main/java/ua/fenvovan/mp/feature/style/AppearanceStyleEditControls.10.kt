package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_day_cd
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_dialog_title
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_night_cd

// Header row of the text style editor: a label, two colour swatches
// for day and night, and the colour picker dialog that opens when a swatch is chosen.
@Composable
private fun AppearanceStyleTextStyleHeaderRow(
    label: String,
    color: DayNightColor,
    previewAppearanceMode: AppearanceMode,
    onColorChange: (DayNightColor) -> Unit,
    modifier: Modifier = Modifier,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    // Null means no picker is open; true edits the day colour and false the night colour.
    var editingDay by remember { mutableStateOf<Boolean?>(null) }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppearanceStyleSettingLabel(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            previewTarget = previewTarget,
        )
        // Exactly one swatch is emphasized: the day swatch for any preview mode other than NIGHT.
        AppearanceStyleColorSwatch(
            colorHex = color.day,
            emphasized = previewAppearanceMode != AppearanceMode.NIGHT,
            contentDescription = stringResource(Res.string.appearance_style_edit_color_day_cd),
            onClick = { editingDay = true },
        )
        AppearanceStyleColorSwatch(
            colorHex = color.night,
            emphasized = previewAppearanceMode == AppearanceMode.NIGHT,
            contentDescription = stringResource(Res.string.appearance_style_edit_color_night_cd),
            onClick = { editingDay = false },
        )
    }

    // A local copy is needed because a delegated state var cannot be smart-cast, and the lambdas
    // below keep this value for the whole dialog.
    val currentEditingDay = editingDay
    if (currentEditingDay != null) {
        // Both dismiss and selection reset the state to null, which closes the dialog.
        AppearanceStyleColorPickerDialog(
            title = stringResource(Res.string.appearance_style_edit_color_dialog_title, label),
            currentColorHex = if (currentEditingDay) color.day else color.night,
            onDismiss = { editingDay = null },
            onColorSelected = { newHex ->
                onColorChange(
                    if (currentEditingDay) {
                        // Only the chosen half is replaced, so the other colour passes through
                        // unchanged.
                        color.copy(day = newHex)
                    } else {
                        color.copy(night = newHex)
                    }
                )
                editingDay = null
            },
        )
    }
}
