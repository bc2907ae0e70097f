package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha

// A full-width row with a label and a checkbox; tapping anywhere on the row toggles the value
// and notifies the style preview controller.
@Composable
internal fun AppearanceStyleBooleanRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    val colors = interfaceStyleColors()
    val previewController = LocalAppearanceStylePreviewController.current

    val checkboxColors = CheckboxDefaults.colors(
        checkedColor = colors.primaryActionBackground,
        uncheckedColor = colors.separator,
        checkmarkColor = colors.primaryActionForeground,
        disabledCheckedColor = withDisabledAlpha(colors.primaryActionBackground),
        disabledUncheckedColor = withDisabledAlpha(colors.separator),
        disabledIndeterminateColor = withDisabledAlpha(colors.primaryActionBackground),
    )

    // The preview controller is updated before onCheckedChange runs; a null previewTarget falls
    // back to GENERAL, and a missing controller skips the preview and only reports the change.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.minimumTouchTargetSize)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = {
                    previewController?.update(
                        target = previewTarget ?: AppearanceStylePreviewTarget.GENERAL,
                        displaysInteractiveControl = true,
                    )
                    onCheckedChange(it)
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // The weighted label takes all remaining width, pushing the checkbox to the row's end.
        AppearanceStyleSettingLabel(
            label = label,
            modifier = Modifier.weight(1f),
            previewTarget = previewTarget,
        )

        // Reserving at least a touch-target width keeps the checkbox end-aligned in a fixed column
        // even though its own minimum size is removed.
        Box(
            modifier = Modifier.widthIn(min = UiDimensions.minimumTouchTargetSize),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The row itself handles clicks, so the checkbox needs no extra touch padding.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                // Passing null leaves the checkbox display-only, so the row's toggleable is the
                // single click target and every change goes through the preview update below.
                Checkbox(
                    checked = checked,
                    onCheckedChange = null,
                    colors = checkboxColors,
                )
            }
        }
    }
}
