package ua.fenvovan.mp.feature.note.selection

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import kotlinx.coroutines.delay
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * The drag divider together with its reset button, laid out in a column when landscape
 * or in a row otherwise.
 */
@Composable
private fun NotesSelectDivider(
    landscape: Boolean,
    listAreaPercentage: Float,
    containerSizePx: Float,
    onPercentageChanged: (Float) -> Unit,
    onDragEnd: () -> Unit,
    onReset: () -> Unit
) {
    val colors = interfaceStyleColors()
    // Becomes true only when a drag ends, so the reset button appears only after the user has
    // moved the divider.
    var showReset by remember { mutableStateOf(false) }
    // The drag handler reads the current percentage through this state.
    val listAreaPercentageState = rememberUpdatedState(listAreaPercentage)
    // Hides the reset button again two seconds after it was shown.
    LaunchedEffect(showReset) {
        if (showReset) {
            delay(2000)
            showReset = false
        }
    }
    val resetButton: @Composable () -> Unit = {
        AnimatedVisibility(
            visible = showReset,
            enter = fadeIn(tween(350)),
            exit = fadeOut(tween(350))
        ) {
            // Hides the button before resetting, so the two-second timer is cancelled rather than
            // left running.
            IconButton(onClick = {
                showReset = false
                onReset()
            }) { Icon(Icons.Default.Refresh, null, tint = MaterialTheme.colorScheme.onSurface) }
        }
    }
    val dragHandle: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .then(
                    if (landscape) Modifier.height(UiDimensions.iconButtonSize).width(UiDimensions.dividerThickness)
                    else Modifier.height(UiDimensions.dividerThickness).fillMaxWidth()
                )
                .draggable(
                    orientation = if (landscape) Orientation.Vertical else Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        val deltaPct = if (landscape) delta / containerSizePx * 100f
                        else -delta / containerSizePx * 100f
                        // Converts the drag from pixels to percentage points of the container:
                        // with containerSizePx 800, a delta of 40 gives 5. In the row layout the
                        // sign flips, so dragging towards the end lowers the list share.
                        // containerSizePx must be non-zero. The sum is passed on unclamped, so
                        // keeping it in range is up to onPercentageChanged.
                        onPercentageChanged(listAreaPercentageState.value + deltaPct)
                    },
                    onDragStarted = { showReset = false },
                    onDragStopped = {
                        onDragEnd()
                        showReset = true
                    }
                )
                .background(colors.notes.toolbarBg, RectangleShape)
        )
    }
    // In both layouts the reset button comes before the handle: above it in the column, to its
    // left in the end-aligned row.
    if (landscape) {
        Column(
            modifier = Modifier.fillMaxHeight().width(UiDimensions.iconButtonSize),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            resetButton()
            dragHandle()
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().height(UiDimensions.iconButtonSize),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            resetButton()
            dragHandle()
        }
    }
}
