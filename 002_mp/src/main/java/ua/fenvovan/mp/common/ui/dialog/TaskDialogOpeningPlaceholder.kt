package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/** Placeholder task dialog with a title header, shown while the dialog is opening. */
@Composable
fun TaskDialogOpeningPlaceholder(
    hostSize: IntSize,
    title: String,
    onClose: () -> Unit,
) {
    // Dismissing the scaffold and pressing the header's close button both call the same onClose
    // callback.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onClose,
        header = {
            TaskDialogTitleHeader(
                title = title,
                onDismiss = onClose,
            )
        },
    ) {
        TaskDialogOpeningBody()
    }
}

/** Progress indicator centred under the header until the real dialog content is ready. */
@Composable
private fun TaskDialogOpeningBody() {
    Box(
        modifier = Modifier.fillMaxWidth().padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = interfaceStyleColors().selectionForeground)
    }
}
