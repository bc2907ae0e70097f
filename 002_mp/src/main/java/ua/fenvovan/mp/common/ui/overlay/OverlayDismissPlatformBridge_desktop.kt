package ua.fenvovan.mp.common.ui.overlay

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Desktop bridge: Escape pressed anywhere in the wrapped subtree dismisses the
 * top entry of [stack] when any entry is registered; otherwise the key event
 * passes through.
 */
@Composable
fun OverlayDismissPlatformBridge(
    stack: OverlayDismissStack,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape && stack.hasEntries) {
                    // This does not pop the entry; it stays until its overlay calls remove on its
                    // handle.
                    stack.dismissTop()
                    true
                } else {
                    // With no entries, Escape reaches the wrapped content unconsumed.
                    false
                }
            },
    ) {
        content()
    }
}
