/*
 * Shows module HTML at an interface font size. The requested text size becomes a plain number,
 * HtmlContentSizeAdjuster rewrites the markup for that number, and the result goes to
 * ModuleHtmlBodyContent. The same number is passed as the size override, and no text range is
 * highlighted.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import ua.fenvovan.mp.domain.modulehtml.HtmlContentSizeAdjuster

/** Renders module HTML with its markup adjusted to the given interface font size. */
@Composable
fun InterfaceScaledModuleHtml(
    html: String,
    modifier: Modifier,
    fontSize: TextUnit = MaterialTheme.typography.bodyMedium.fontSize,
    onHyperlinkClick: ((String) -> Unit)? = {},
    canvasBackground: Color = Color.Unspecified,
) {
    val density = LocalDensity.current
    // Converts sp to dp, so the number follows the user's font scale but not screen density; for
    // example 14.sp at font scale 1.0 gives 14f.
    val fontSizePx = with(density) { fontSize.toDp().value }
    val adjustedHtml =
        remember(html, fontSizePx) {
            HtmlContentSizeAdjuster.adjustMarkup(html, fontSizePx)
        }
    ModuleHtmlBodyContent(
        html = adjustedHtml,
        highlightPlainTextRange = null,
        modifier = modifier,
        fontSizePxOverride = fontSizePx,
        onHyperlinkClick = onHyperlinkClick,
        canvasBackground = canvasBackground,
    )
}
