package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsCheckbox
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_module_specific_cd

/**
 * For example, "Fonts" with ellipsis becomes "Fonts…".
 */
private fun menuItemLabel(text: String, ellipsis: Boolean): String = if (ellipsis) "$text…" else text

@Composable
private fun BibleWindowMenuModuleFeaturesCheckbox(
    moduleAbbreviation: String,
    checked: Boolean,
    colors: InterfaceStyleColors,
    onCheckedChange: (Boolean) -> Unit
) {
    // The module abbreviation fills the localized description, so each row is announced with its
    // own module.
    val contentDescription = stringResource(Res.string.bible_window_features_module_specific_cd, moduleAbbreviation)

    Row(
        modifier =
            Modifier
                .nonFocusableClickable(
                    onClick = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } }
                ).semantics(mergeDescendants = true) { this.contentDescription = contentDescription }
                .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox handles its own taps, so tapping either the box or the rest of the row
        // toggles the value.
        SettingsCheckbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(
            text = moduleAbbreviation,
            color = colors.foreground,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
