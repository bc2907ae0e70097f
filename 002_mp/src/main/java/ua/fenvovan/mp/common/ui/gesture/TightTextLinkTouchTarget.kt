package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.DpSize

/**
 * Provides a [ViewConfiguration] with a zero minimum touch target size, so text-bearing
 * hyperlinks in [content] use a tight hit target.
 */
@Composable
fun TightTextLinkTouchTarget(
    content: @Composable () -> Unit,
) {
    val base = LocalViewConfiguration.current
    val tightViewConfiguration =
        remember(base) {
            // Delegation keeps every other value from base and overrides only the minimum target
            // size.
            object : ViewConfiguration by base {
                override val minimumTouchTargetSize: DpSize = DpSize.Zero
            }
        }
    CompositionLocalProvider(LocalViewConfiguration provides tightViewConfiguration, content)
}
