package ua.fenvovan.mp.feature.memorize.exercise

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * Blur for focused memorize words. Uses Compose `Modifier.blur` where the platform supports it,
 * otherwise falls back to the platform's software blur.
 */
@Composable
fun MemorizeBlurredWord(
    text: String,
    style: TextStyle,
    blurRadius: Dp,
    modifier: Modifier = Modifier,
) {
    if (memorizeComposeBlurSupported()) {
        BasicText(
            text = text,
            modifier = modifier.blur(blurRadius),
            style = style,
        )
    } else {
        // The caller's modifier is passed through without blur, so this path must apply the blur
        // itself.
        MemorizeSoftwareBlurredWord(
            text = text,
            style = style,
            blurRadius = blurRadius,
            modifier = modifier,
        )
    }
}
