/*
 * Shows a modal help dialog with a fixed header row (title and close button) above a body text
 * that scrolls on its own, both read from string resources. The dialog's dismiss request and the
 * close button both call the same onDismiss, so the caller decides when the dialog stops being
 * shown.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
fun SettingsGroupHelpDialog(
    title: StringResource,
    text: StringResource,
    onDismiss: () -> Unit,
) {
    // Read once so that the close icon and the body text use the same foreground color.
    val colors = interfaceStyleColors()
    StandardDialog(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth()) {
            // The end padding uses the header edge inset rather than the dialog's horizontal
            // padding, so the close button can sit closer to the edge than the title does to the
            // opposite edge.
            Row(
                modifier = Modifier.fillMaxWidth().padding(
                    start = dialogHorizontalPadding(),
                    top = UiDimensions.dialogSectionSpacing,
                    end = UiDimensions.dialogHeaderEdgeInset,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title all the width the button does not use, which keeps
                // the button at the end even when the title is short.
                StandardDialogTitle(text = stringResource(title), modifier = Modifier.weight(1f), false)
                TaskDialogCloseIconButton(onClick = onDismiss, tint = colors.foreground)
            }
            // Only this Text scrolls, so long help text never pushes the header out of view.
            // Padding comes after verticalScroll, so it lies inside the scrolled content and moves
            // with the text.
            Text(
                text = stringResource(text),
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(dialogContentPadding()),
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
