/*
 * Desktop version of the module HTML body, which hands the html, highlight range, scale, text
 * source and size override to DesktopPseudoWebViewHtmlContent.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun ModuleHtmlBodyContent(
    html: String,
    highlightPlainTextRange: IntRange?,
    modifier: Modifier = Modifier,
    contentScalePercentage: Int = 100,
    textSource: ModuleHtmlBodyTextSource? = ModuleHtmlBodyTextSource.STUDY,
    fontSizePxOverride: Float? = null,
    htmlFontsBaseUrl: String? = null,
    onHyperlinkClick: ((String) -> Unit)? = null,
    onVerticalOverflowChanged: ((Boolean) -> Unit)? = null,
    wordActivationMode: ModuleHtmlWordActivationMode? = null,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)? = null,
    canvasBackground: Color = Color.Unspecified,
) {
    // Null callbacks are replaced with no-op lambdas here, since the desktop content takes
    // callbacks that are not nullable.
    DesktopPseudoWebViewHtmlContent(
        html = html,
        highlightPlainTextRange = highlightPlainTextRange,
        modifier = modifier,
        contentScalePercentage = contentScalePercentage,
        textSource = textSource,
        fontSizePxOverride = fontSizePxOverride,
        onHyperlinkClick = onHyperlinkClick ?: {},
        onVerticalOverflowChanged = onVerticalOverflowChanged ?: {},
    )
}
