package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceScaleMultiplier
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface

/**
 * Icon-only handle for starting a drag gesture.
 *
 * Takes no click handler — a drag is driven by attaching a pointer/drag modifier
 * to this composable's `modifier` at the call site.
 *
 * [modifier] is applied after the [buttonSize] sizing and before the rounded clip and
 * the press indication. The icon is drawn at [iconSize] scaled by the interface scale.
 *
 * Pressed-state feedback is shown through the current `LocalIndication`, driven by
 * pointer events observed on the final pass so that they are not consumed here.
 *
 * Theming: the glyph defaults to [interfaceStyleColors().ancillaryText];
 * callers may override [tint].
 */
@Composable
fun DragHandle(
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = interfaceStyleColors().ancillaryText,
    iconSize: Dp = UiDimensions.smallIconSize,
    buttonSize: Dp = scaledByInterface(UiDimensions.iconButtonSize),
) {
    // Kept across recompositions because pointerInput is keyed on it, and a new source would
    // restart the handler.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(buttonSize)
            .then(modifier)
            .clip(RoundedCornerShape(UiDimensions.iconButtonCornerRadius))
            .indication(interactionSource, LocalIndication.current)
            .dragHandlePressIndication(interactionSource),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = FenvoVanIcons.dragHandle,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize * interfaceScaleMultiplier()),
            tint = tint,
        )
    }
}

private fun Modifier.dragHandlePressIndication(
    interactionSource: MutableInteractionSource,
): Modifier = pointerInput(interactionSource) {
    awaitPointerEventScope {
        var press: PressInteraction.Press? = null
        while (true) {
            // The final pass sees events after any drag detector the caller attached, and the
            // IgnoreConsumed checks below still react when that detector has consumed the down or
            // up.
            val event = awaitPointerEvent(PointerEventPass.Final)
            event.changes.firstOrNull { it.changedToDownIgnoreConsumed() }
                ?.takeIf { press == null }
                ?.let {
                    // Only one Press is open at a time, so a second finger going down while
                    // pressed emits nothing.
                    press = PressInteraction.Press(it.position).also(interactionSource::tryEmit)
                }

            // Release when any pointer lifts or none is left pressed, so every emitted Press gets
            // exactly one Release.
            if (press != null && (
                    event.changes.any { it.changedToUpIgnoreConsumed() } ||
                        event.changes.none { it.pressed }
                    )
            ) {
                // AwaitPointerEventScope restricts suspension, so the suspending emit cannot be
                // called here and tryEmit is used instead.
                interactionSource.tryEmit(PressInteraction.Release(press))
                press = null
            }
        }
    }
}
