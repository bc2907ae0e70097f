/*
 * Supplies anchored-menu popup settings for this platform: the popup is always focusable, and only
 * outside-click dismissal follows the caller's flag.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.PopupProperties

internal fun anchoredMenuPopupProperties(dismissOnClickOutside: Boolean): PopupProperties =
    PopupProperties(
        focusable = true,
        dismissOnClickOutside = dismissOnClickOutside,
    )

// No-op on this platform.
@Composable
internal fun DismissOnOutsideTapRelease(
    enabled: Boolean,
    onOutsideTap: () -> Unit,
) {
}
