package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog

private val LinkCellHorizontalPadding = 0.dp
private val SelectionUnderlineHeight = 0.dp

@Composable
private fun SelectableUnderlineCell(
    selected: Boolean,
    highlight: Color,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    content: @Composable () -> Unit,
) {
    // A single clickable cell with tap, long-press and double-tap handlers.
    val boxAlignment = when (horizontalAlignment) {
        // Only the horizontal part is chosen; the content stays vertically centered. Any other
        // alignment falls back to Center.
        Alignment.CenterHorizontally -> Alignment.Center
        Alignment.Start -> Alignment.CenterStart
        Alignment.End -> Alignment.CenterEnd
        else -> Alignment.Center
    }
    // fillMaxHeight makes the whole row height respond to clicks.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .combinedClickable(
                onLongClick = onLongClick,
                onDoubleClick = onDoubleClick,
                onClick = onClick,
            )
            .padding(horizontal = LinkCellHorizontalPadding),
        contentAlignment = boxAlignment,
    ) {
        // Content comes first so the underline box is drawn over it.
        content()
        // A hairline under the selected cell.
        Box(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .height(SelectionUnderlineHeight)
                .background(if (selected) highlight else Color.Transparent),
        )
    }
}

@Composable
private fun SetEditorDialog(editor: UserDefinedSetEditorState, onEvent: (UserDefinedCrossReferencesUiEvent) -> Unit) {
    AppAlertDialog(
        onDismissRequest = { onEvent(UserDefinedCrossReferencesUiEvent.DismissSetEditor) },
        confirmButton = { confirmButton(onEvent, editor) },
        dismissButton = { dismissButton(onEvent) },
        title = { editorTitle(editor) },
        text = { editorText(editor, onEvent) },
    )
}

// Accessors for the popup size and top-right position state.
private fun readPopupSize(state: MutableState<IntSize>): IntSize = state.value
private fun writePopupSize(state: MutableState<IntSize>, value: IntSize) { state.value = value }
private fun readTopRight(state: MutableState<IntOffset>): IntOffset = state.value
private fun writeTopRight(state: MutableState<IntOffset>, value: IntOffset) { state.value = value }

private fun clampTopRight(
    outerSize: IntSize,
    minRight: Int,
    requested: IntOffset,
    popupHeight: Int,
): IntOffset {
    // Sizes of zero or less mean layout has not been measured yet, so the requested position
    // passes through unchanged.
    if (outerSize.width <= 0 || outerSize.height <= 0 || popupHeight <= 0) return requested
    val maxRightX = outerSize.width
    // Capping minRight at the width keeps the coerceIn range from inverting, which would throw.
    val minRightX = minRight.coerceAtMost(outerSize.width)
    // A popup taller than the outer area gets 0 here, pinning it to the top. Example: height 800,
    // popup 300 gives maxTopY 500, so a requested y of 650 becomes 500.
    val maxTopY = (outerSize.height - popupHeight).coerceAtLeast(0)
    return IntOffset(
        x = requested.x.coerceIn(minRightX, maxRightX),
        y = requested.y.coerceIn(0, maxTopY),
    )
}
