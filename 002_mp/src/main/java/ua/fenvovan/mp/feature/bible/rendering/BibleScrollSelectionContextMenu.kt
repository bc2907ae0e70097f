/*
 * Shows right-click context menus for the scrolling Bible view. A pointer modifier watches for a
 * secondary-button press, consumes it and reports where it happened. The composables then open a
 * dropdown anchored at that point. The selection menu turns each action button descriptor into a
 * menu item that forwards a click or long-press event. The verse menu offers a single make-current
 * item. Every menu here is composed with expanded set to true, so it is visible exactly while it
 * is composed.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastAll
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.actionModeControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlHighlightedButtonBackground
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_make_verse_current

/** Opens the context menu on a secondary-button (right-click) press, consuming only that press. */
internal fun Modifier.bibleScrollSelectionContextMenuGestures(enabled: Boolean, onOpen: (Offset) -> Unit): Modifier {
    // When disabled, the receiver is returned unchanged, so no pointer handler is installed and
    // all presses reach other handlers.
    if (!enabled) return this
    return this.pointerInput(Unit) {
        // awaitEachGesture waits for all pointers to lift before the next iteration, so one
        // right-click opens at most one menu.
        awaitEachGesture {
            val event = awaitSecondaryButtonDown()
            // Consuming every change stops other pointer handlers, such as text selection, from
            // also reacting to the right-click.
            event.changes.forEach { it.consume() }
            // The first change's position is in the local coordinates of the element carrying this
            // modifier, which the menus use as their anchor.
            onOpen(event.changes[0].position)
        }
    }
}

/** Renders the selection action buttons as a dropdown menu anchored at [anchor]. */
@Composable
internal fun BibleScrollSelectionContextMenu(
    anchor: Offset,
    buttons: List<WindowControlButtonDescriptor>,
    onDismissRequest: () -> Unit,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    val menuColors = actionModeControlStyleColors()
    // A 1dp box is placed at the rounded anchor, so the dropdown opens at the click point. For
    // example, an anchor of (120.6, 40.2) becomes IntOffset(121, 40).
    Box(modifier = Modifier.offset { IntOffset(anchor.x.roundToInt(), anchor.y.roundToInt()) }.size(1.dp)) {
        InterfaceDropdownMenu(expanded = true, onDismissRequest = onDismissRequest) {
            buttons.forEach { button ->
                val label = stringResource(button.title)
                // Both click and long press dismiss the menu before sending the event with the
                // button id. A highlighted button gets a tinted background and the active icon
                // variant.
                InterfaceDropdownMenuItem(
                    text = { Text(text = label) },
                    onClick = {
                        onDismissRequest()
                        onEvent(BibleWindowUiEvent.ActionModeButtonClicked(button.id))
                    },
                    modifier = if (button.highlighted) Modifier.background(menuColors.windowControlHighlightedButtonBackground) else Modifier,
                    enabled = button.enabled,
                    leadingIcon = {
                        Icon(
                            imageVector = if (button.highlighted) FenvoVanIcons.activeVariant(button.imageVector) else button.imageVector,
                            contentDescription = null,
                            modifier = Modifier.size(UiDimensions.smallIconSize),
                        )
                    },
                    onLongClick = {
                        onDismissRequest()
                        onEvent(BibleWindowUiEvent.ActionModeButtonLongPressed(button.id))
                    },
                )
            }
        }
    }
}

/** Renders a single-item dropdown menu anchored at [anchor] for making a verse current. */
@Composable
internal fun BibleScrollVerseContextMenu(anchor: Offset, onMakeCurrent: () -> Unit, onDismissRequest: () -> Unit) {
    // The anchor is rounded the same way as in the selection menu, so this dropdown also opens at
    // the reported point.
    Box(modifier = Modifier.offset { IntOffset(anchor.x.roundToInt(), anchor.y.roundToInt()) }.size(1.dp)) {
        InterfaceDropdownMenu(expanded = true, onDismissRequest = onDismissRequest) {
            InterfaceDropdownMenuItem(
                text = { Text(text = "Make Current") },
                onClick = { onDismissRequest(); onMakeCurrent() },
            )
        }
    }
}

private suspend fun AwaitPointerEventScope.awaitSecondaryButtonDown(): PointerEvent {
    while (true) {
        val event = awaitPointerEvent()
        // The scope returns only when the secondary button is held and every change in the event
        // is a fresh down. Moves, releases and primary presses fall through, and the loop keeps
        // waiting. A right-click while another pointer is already down is skipped, because not all
        // changes are downs.
        if (event.buttons.isSecondaryPressed && event.changes.fastAll { it.changedToDown() }) return event
    }
}

@Composable
private fun BibleScrollSelectionContextMenu(
    onMakeVerseCurrent: () -> Unit,
    onDismiss: () -> Unit,
) {
    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
    ) {
        // The action runs before the dismiss call, which is the reverse of the order the other
        // menus use.
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.bible_make_verse_current)) },
            onClick = {
                onMakeVerseCurrent()
                onDismiss()
            },
        )
    }
}
