/*
 * Wraps editable content in a box that adds Ctrl or Cmd undo/redo shortcuts and overlays fading
 * undo/redo buttons in the top-end corner. The caller owns the history: it reports canUndo and
 * canRedo and supplies the callbacks. The buttons appear whenever activityKey changes or an
 * undo/redo runs, and hide five seconds later. Both the shortcuts and the buttons call wrappers
 * that bump a press counter, which restarts that timer.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.text_edit_redo_cd
import ua.fenvovan.mp.shared.generated.resources.text_edit_undo_cd

private const val BUTTONS_BACKGROUND_ALPHA = 0.85f
private const val BUTTONS_VISIBLE_MILLIS = 5_000L

@Composable
fun UndoRedoEditArea(
    canUndo: Boolean,
    canRedo: Boolean,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    activityKey: Any?,
    modifier: Modifier = Modifier,
    editable: Boolean = true,
    buttonsPadding: PaddingValues = PaddingValues(UiDimensions.spaceSm),
    buttonsBackground: Color = interfaceStyleColors().background.copy(alpha = BUTTONS_BACKGROUND_ALPHA),
    content: @Composable BoxScope.() -> Unit,
) {
    // Serves only as a LaunchedEffect key, so each increment restarts the visibility window.
    var buttonPresses by remember { mutableIntStateOf(0) }
    var recentlyActive by remember { mutableStateOf(false) }

    // Show the buttons for a while after any activity or button press
    LaunchedEffect(activityKey, buttonPresses) {
        // A change to either key cancels the pending delay before it can reset the flag, so only
        // the latest activity decides when the buttons hide. The effect also runs at first
        // composition, so the buttons show for five seconds at the start.
        recentlyActive = true
        delay(BUTTONS_VISIBLE_MILLIS)
        recentlyActive = false
    }

    // Remembered per callback, so the key handler below is rebuilt only when onUndo or onRedo
    // changes identity.
    val undo = remember(onUndo) { { buttonPresses++; onUndo() } }
    val redo = remember(onRedo) { { buttonPresses++; onRedo() } }

    val editModifier = if (editable) {
        val handler = remember(redo, undo) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed && !event.isMetaPressed) {
                    // Key-ups and keys without Ctrl or Meta return false, so they still reach the
                    // content.
                    false
                } else {
                    // Shift+Z is checked before plain Z, so Ctrl+Shift+Z and Cmd+Shift+Z redo
                    // rather than undo. Y redoes only with Ctrl, so Cmd+Y passes through.
                    // Returning true consumes the event.
                    when {
                        event.key == Key.Z && event.isShiftPressed -> { redo(); true }
                        event.key == Key.Z -> { undo(); true }
                        event.key == Key.Y && event.isCtrlPressed -> { redo(); true }
                        else -> false
                    }
                }
            }
        }

        // Preview handlers run before the focused child sees the event, so these shortcuts
        // override the content's own handling of them.
        modifier.onPreviewKeyEvent(handler)
    } else modifier

    Box(modifier = editModifier, propagateMinConstraints = true) {
        content()

        val colors = interfaceStyleColors()

        // matchParentSize lets the overlay cover the content without changing the box's measured
        // size, and drawing it after the content places it on top.
        Box(modifier = Modifier.matchParentSize()) {
            AnimatedVisibility(
                visible = editable && recentlyActive && (canUndo || canRedo),
                modifier = Modifier.align(Alignment.TopEnd).padding(buttonsPadding),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Row(modifier = Modifier.background(buttonsBackground, RoundedCornerShape(6.dp))) {
                    // Redo is dropped when unavailable, while undo stays in place but disabled.
                    if (canRedo) SquareIconButton(redo, FenvoVanIcons.redo, stringResource(Res.string.text_edit_redo_cd), tint = colors.foreground)
                    SquareIconButton(undo, FenvoVanIcons.undo, stringResource(Res.string.text_edit_undo_cd), tint = colors.foreground, enabled = canUndo)
                }
            }
        }
    }
}
