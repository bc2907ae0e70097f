package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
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
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_color_dialog_title

// A row with a label and a color swatch; tapping the swatch opens a color picker dialog.
@Composable
fun AppearanceStyleSingleColorRow(
    label: String,
    colorHex: String,
    onColorChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember rather than rememberSaveable, so an open picker is dropped when the
    // composition is recreated.
    var editing by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the label take all leftover width, which keeps the swatch pinned to the
        // row's end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        AppearanceStyleColorSwatch(colorHex = colorHex, emphasized = true, onClick = { editing = true }, contentDescription = label)
    }
    // The dialog starts from the current colorHex. Dismissing it leaves the color unchanged, and
    // only confirming reports a new value.
    if (editing) {
        AppearanceStyleColorPickerDialog(
            title = stringResource(Res.string.appearance_style_edit_color_dialog_title, label),
            colorHex = colorHex,
            onDismiss = { editing = false },
            onConfirm = {
                editing = false
                onColorChange(it)
            },
        )
    }
}

/**
 * Secondary explanatory text, using the ancillary color in a smaller style than row labels.
 */
@Composable
fun AppearanceStyleAncillaryNote(text: String) {
    Text(
        text = text,
        color = interfaceStyleColors().ancillaryText,
        style = MaterialTheme.typography.bodySmall,
    )
}
