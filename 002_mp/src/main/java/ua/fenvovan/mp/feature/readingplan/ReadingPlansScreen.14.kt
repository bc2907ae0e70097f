package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem

// Callbacks of the settings step switches: each forwards the new checked state as a UI event.
private fun settingsStepTrackingLambda(onEvent: (ReadingPlansUiEvent) -> Unit, checked: Boolean) { onEvent(ReadingPlansUiEvent.TrackingChanged(checked)) }

private fun settingsStepAdvancingLambda(onEvent: (ReadingPlansUiEvent) -> Unit, checked: Boolean) { onEvent(ReadingPlansUiEvent.ShowingAdvancingAndLaggingChanged(checked)) }

private fun settingsStepAutoSelectLambda(onEvent: (ReadingPlansUiEvent) -> Unit, checked: Boolean) { onEvent(ReadingPlansUiEvent.AutoSelectNextChanged(checked)) }

@Composable
private fun browseOverflowMenuIconLambda(onExpandedChange: (Boolean) -> Unit) {
    // The icon only ever expands the menu; collapsing is left to the item clicks.
    IconButton(onClick = { onExpandedChange(true) }) {
        Icon(imageVector = InterfaceIcons.MoreVertical, contentDescription = null)
    }
}

@Composable
private fun ColumnScope.browseOverflowMenuItemLambda(onExpandedChange: (Boolean) -> Unit, onDownloadMore: () -> Unit) {
    // Each item collapses the menu through onExpandedChange(false) before running its action, so
    // picking an entry always dismisses the menu.
    InterfaceDropdownMenuItem(
        text = { Text(stringResource(id = R.string.download_more)) },
        onClick = { onExpandedChange(false); onDownloadMore() },
    )
}

@Composable
private fun scheduleOverflowMenuIconLambda(onExpandedChange: (Boolean) -> Unit) {
    // Same as the browse icon: it only opens the menu.
    IconButton(onClick = { onExpandedChange(true) }) {
        Icon(imageVector = InterfaceIcons.MoreVertical, contentDescription = null)
    }
}

@Composable
private fun ColumnScope.scheduleOverflowMenuItemLambda(showEdit: Boolean, onExpandedChange: (Boolean) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Edit is offered only when showEdit is set, while Remove is always listed, so every schedule
    // menu has at least one item.
    if (showEdit) {
        InterfaceDropdownMenuItem(text = { Text(stringResource(R.string.edit_reading_plan)) }, onClick = { onExpandedChange(false); onEdit() })
    }
    InterfaceDropdownMenuItem(text = { Text(stringResource(R.string.remove)) }, onClick = { onExpandedChange(false); onDelete() })
}
