package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize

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
        onDismissRequest = onClose,
        header = {
            TaskDialogTitleHeader(
                title = title,
                onClose = onClose,
            )
        },
    ) {
        TaskDialogOpeningBody()
    }
}
