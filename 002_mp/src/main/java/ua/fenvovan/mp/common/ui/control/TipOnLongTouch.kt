/*
 * In tip-on-long-touch mode a long press shows a tip instead of running its action. These helpers
 * swap the handler for a no-op, still offer the real action to accessibility services and build
 * the tip string.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action

/**
 * Defaults to false, so without a provider the mode is off.
 */
val LocalTipOnLongTouch: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * In tip-on-long-touch mode, keeps the long-click action reachable for accessibility
 * services under the given label.
 */
fun Modifier.tipOnLongTouchAccessibilityAction(
    tipOnLongTouch: Boolean,
    label: String?,
    onLongClick: (() -> Unit)?,
): Modifier =
    if (tipOnLongTouch && onLongClick != null) {
        // With mergeDescendants false, only the action is added and child semantics are not merged
        // into this node.
        semantics(mergeDescendants = false) {
            this.onLongClick(label = label) {
                onLongClick()
                // Returning true reports the accessibility action as handled.
                true
            }
        }
    } else {
        this
    }

/**
 * Returns a no-op long-click handler while tip-on-long-touch mode is active,
 * otherwise the given handler.
 */
@Composable
fun tipAwareLongClick(onLongClick: (() -> Unit)?): (() -> Unit)? =
    if (onLongClick != null && LocalTipOnLongTouch.current) TipOnLongTouchNoOp else onLongClick

/**
 * Returns null for a null action; otherwise the action's label is formatted into the tip string.
 */
@Composable
fun longTouchTipText(action: StringResource?): String? =
    action?.let { stringResource(Res.string.tip_long_touch_action, stringResource(it)) }

/**
 * A single top-level lambda, so every call in tip mode returns the same instance.
 */
private val TipOnLongTouchNoOp: () -> Unit = {}
