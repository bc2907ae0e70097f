package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun ModuleHtmlBodyContent(
    html: String,
    highlightPlainTextRange: IntRange?,
    modifier: Modifier,
    contentScalePercentage: Int,
    textSource: ModuleHtmlBodyTextSource?,
    fontSizePxOverride: Float?,
    htmlFontsBaseUrl: String?,
    onHyperlinkClick: ((String) -> Unit)?,
    onVerticalOverflowChanged: ((Boolean) -> Unit)?,
    wordActivationMode: ModuleHtmlWordActivationMode?,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)?,
    canvasBackground: Color,
) {
    // Only these arguments reach the desktop renderer. Font base URL, word activation and canvas
    // background are accepted but have no effect here.
    DesktopPseudoWebViewHtmlContent(
        html = html,
        highlightPlainTextRange = highlightPlainTextRange,
        modifier = modifier,
        contentScalePercentage = contentScalePercentage,
        textSource = textSource,
        fontSizePxOverride = fontSizePxOverride,
        onHyperlinkClick = onHyperlinkClick,
        onVerticalOverflowChanged = onVerticalOverflowChanged,
    )
}
