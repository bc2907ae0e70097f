package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/** How long a [AutoDismissToast] stays on screen before dismissing itself. */
internal const val AutoDismissToastDurationMs: Long = 2500L

private val ToastCornerRadius = 4.dp
private val ToastElevation = 4.dp

// Bottom-center placement margin, in pixels.
private const val ToastBottomMarginPx = 48

// Shared padding modifier for the toast content row.
private val ToastContentPaddingModifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)

/**
 * A non-intrusive, auto-dismissing bottom-placed message. [message] is displayed for
 * [durationMillis] and then [onDismiss] is invoked so the caller can clear its transient
 * message state.
 *
 * Rendered at the bottom-center of the window. It is not focusable, not dismissed on
 * click-outside, and not dismissed on back press, so it never steals focus or interrupts the UI.
 * Colors come from the resolved [interfaceStyleColors] scheme so it tracks light/dark and
 * interface-theme changes.
 */
@Composable
fun AutoDismissToast(
    message: String,
    onDismiss: () -> Unit,
    durationMillis: Long = AutoDismissToastDurationMs,
) {
    // Keyed on message, so a new text restarts the full timer. Repeating the same text does not.
    // Leaving composition cancels the effect, so onDismiss is then never called.
    LaunchedEffect(message) {
        delay(durationMillis)
        onDismiss()
    }

    val colors = interfaceStyleColors()
    // Dismiss requests are ignored because the timer above is the only way this toast closes.
    Popup(
        popupPositionProvider = BottomCenterToastPositionProvider(ToastBottomMarginPx),
        onDismissRequest = {},
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Surface(
            shape = RoundedCornerShape(ToastCornerRadius),
            color = colors.inverseSurface,
            contentColor = colors.inverseOnSurface,
            shadowElevation = ToastElevation,
        ) {
            // At most three lines, with an ellipsis, keep a long message from growing over the
            // window.
            Text(
                text = message,
                modifier = ToastContentPaddingModifier,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
        }
    }
}
