/*
 * Gives elements click handling while keeping them out of focus, and keeps unused arrow keys
 * inside a text field. Each click helper applies nonFocusable() before clickable or
 * combinedClickable, so canFocus = false lands on the focus target the click modifier adds. The
 * overloads differ only in whether the caller supplies the interaction source and indication or
 * leaves them to the click modifier's defaults. caretArrowKeysStayInField consumes key-down events
 * for the four keys in CaretArrowKeys.
 */
package ua.fenvovan.mp.common.ui.focus

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Keeps the element out of focus traversal, so a click or Tab never moves focus onto it.
 */
fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }

/**
 * This overload leaves the interaction source and indication to clickable's defaults. enabled =
 * false turns off the click but keeps the element unfocusable.
 */
fun Modifier.nonFocusableClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    onClick: () -> Unit,
): Modifier = nonFocusable().clickable(
    enabled = enabled,
    onClickLabel = onClickLabel,
    onClick = onClick,
)

/**
 * The interactionSource and indication are forwarded as given; clickable decides what a null for
 * either means.
 */
fun Modifier.nonFocusableClickable(
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    enabled: Boolean = true,
    onClickLabel: String? = null,
    onClick: () -> Unit,
): Modifier = nonFocusable().clickable(
    interactionSource = interactionSource,
    indication = indication,
    enabled = enabled,
    onClickLabel = onClickLabel,
    onClick = onClick,
)

/**
 * combinedClickable needs the ExperimentalFoundationApi opt-in. A null onLongClick or
 * onDoubleClick leaves that gesture unhandled, and only onClick fires.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.nonFocusableCombinedClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    onLongClickLabel: String? = null,
    onLongClick: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = nonFocusable().combinedClickable(
    enabled = enabled,
    onClickLabel = onClickLabel,
    onLongClickLabel = onLongClickLabel,
    onLongClick = onLongClick,
    onDoubleClick = onDoubleClick,
    onClick = onClick,
)

/**
 * This variant is the same as the one above, except that it also forwards the caller's interaction
 * source and indication.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.nonFocusableCombinedClickable(
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    enabled: Boolean = true,
    onClickLabel: String? = null,
    onLongClickLabel: String? = null,
    onLongClick: (() -> Unit)? = null,
    onDoubleClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = nonFocusable().combinedClickable(
    interactionSource = interactionSource,
    indication = indication,
    enabled = enabled,
    onClickLabel = onClickLabel,
    onLongClickLabel = onLongClickLabel,
    onLongClick = onLongClick,
    onDoubleClick = onDoubleClick,
    onClick = onClick,
)

/**
 * Arrow keys that the field did not use (caret already at the text edge) are consumed here, so
 * they do not move focus out of the field.
 */
fun Modifier.caretArrowKeysStayInField(): Modifier = onKeyEvent { event ->
    event.type == KeyEventType.KeyDown && event.key in CaretArrowKeys
}

/**
 * onKeyEvent runs after the child, so only arrow presses the field did not use arrive here.
 * Key-ups and all other keys return false and keep propagating.
 */
private val CaretArrowKeys = setOf(
    Key.DirectionLeft,
    Key.DirectionRight,
    Key.DirectionUp,
    Key.DirectionDown,
)
