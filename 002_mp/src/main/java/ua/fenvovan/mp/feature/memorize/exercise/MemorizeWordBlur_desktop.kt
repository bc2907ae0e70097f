/*
 * On desktop, Compose blur counts as supported, and the software fallback applies the same
 * Modifier.blur to BasicText, so both branches render identically.
 */
package ua.fenvovan.mp.feature.memorize.exercise

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * Returning true unconditionally sends MemorizeBlurredWord down its Compose branch.
 */
fun memorizeComposeBlurSupported(): Boolean = true

@Composable
fun MemorizeSoftwareBlurredWord(
    text: String,
    style: TextStyle,
    blurRadius: Dp,
    modifier: Modifier,
) {
    BasicText(
        text = text,
        modifier = modifier.blur(blurRadius),
        style = style,
    )
}
