package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsCheckboxRow
import ua.fenvovan.mp.common.ui.gesture.platformDetectDragGestures
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_clear_cache
import ua.fenvovan.mp.shared.generated.resources.exit_confirm_message

/**
 * The checkbox state is owned by the caller and changed only through onClearCacheChange.
 */
@Composable private fun ExitConfirmationDialogContent(
    clearCache: Boolean,
    onClearCacheChange: (Boolean) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
    ) {
        Text(
            text = stringResource(Res.string.exit_confirm_message),
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyLarge,
        )
        SettingsCheckboxRow(
            checked = clearCache,
            label = stringResource(Res.string.action_clear_cache),
            onCheckedChange = onClearCacheChange,
        )
    }
}

@Composable private fun ActiveProfileCloudUpdateApply(onApply: () -> Unit) {
    PrimaryActionButton(onClick = onApply, content = { Text(Strings.cloudUpdateDecisionApply) })
}

@Composable private fun ActiveProfileCloudUpdateDiscard(onDiscard: () -> Unit) {
    SecondaryActionButton(onClick = onDiscard, content = { Text(Strings.cloudUpdateDecisionDiscard) })
}
/**
 * Held becomes true when a drag starts, and false once the pointer is up and no drag remains.
 */
private fun Modifier.tileSeparatorGestures(
    onHeldChange: (Boolean) -> Unit,
    onDragStart: () -> Unit,
    onDrag: (PointerInputChange, Offset) -> Unit,
    vararg keys: Any,
): Modifier = composed {
    // One session per composition, shared by both handlers, so each can read the pressed or
    // dragging flag the other sets.
    val session = remember { TileSeparatorGestureSession() }
    // The pointer coroutines restart only when keys change, so callbacks are read through updated
    // state to call the latest lambdas.
    val latestOnHeldChange by rememberUpdatedState(onHeldChange)
    val latestOnDragStart by rememberUpdatedState(onDragStart)
    val latestOnDrag by rememberUpdatedState(onDrag)
    // Tracks the pressed state separately from drag detection.
    pointerInput(*keys) {
        awaitEachGesture {
            // requireUnconsumed = false lets this handler see the press even when the drag
            // detector has already consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            session.pressed = true
            waitForUpOrCancellation()
            session.pressed = false
            // While a drag is active, its end or cancel callback reports the held state, so a
            // release here only reports false when no drag is running.
            if (!session.dragging) {
                latestOnHeldChange.invoke(false)
            }
        }
    }.platformDetectDragGestures(
        keys = keys,
        onDragStart = {
            session.dragging = true
            latestOnHeldChange.invoke(true)
            latestOnDragStart.invoke()
        },
        onDragEnd = {
            session.dragging = false
            latestOnHeldChange.invoke(session.pressed)
        },
        onDragCancel = {
            session.dragging = false
            latestOnHeldChange.invoke(session.pressed)
        },
        onDrag = { change, dragAmount ->
            latestOnDrag.invoke(change, dragAmount)
        },
    )
}
