/*
 * Desktop rendering of module body HTML: the module's CSS is parsed into an inline style sheet,
 * and that sheet goes to the pseudo web view renderer together with the caller's content, scaling,
 * text source, link and word-activation settings.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlin.ranges.IntRange
import ua.fenvovan.mp.common.text.HtmlInlineStyleSheet

/** Renders module body HTML through [DesktopPseudoWebViewHtmlContent] using the module's CSS. */
@Composable
fun ModuleHtmlBodyContent(
    html: String,
    highlightPlainTextRange: IntRange?,
    modifier: Modifier?,
    contentScalePercentage: Int,
    textSource: ModuleHtmlBodyTextSource?,
    fontSizePxOverride: Float?,
    htmlFontsBaseUrl: String?,
    onHyperlinkClick: ((String) -> Unit)?,
    onVerticalOverflowChanged: ((Boolean) -> Unit)?,
    wordActivationMode: ModuleHtmlWordActivationMode?,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)?,
    canvasBackground: Color,
    moduleCss: String?,
) {
    // Parsing is cached per CSS string, so it reruns only when moduleCss changes and not on each
    // recomposition.
    val sheet = remember(moduleCss) { HtmlInlineStyleSheet.parse(moduleCss) }
    // The overflow callback is passed on as onBodyVerticalOverflowChanged, so the renderer reports
    // overflow of the body content through it.
    DesktopPseudoWebViewHtmlContent(
        html = html,
        highlightPlainTextRange = highlightPlainTextRange,
        modifier = modifier,
        moduleStyleSheet = sheet,
        contentScalePercentage = contentScalePercentage,
        textSource = textSource,
        fontSizePxOverride = fontSizePxOverride,
        onHyperlinkClick = onHyperlinkClick,
        onBodyVerticalOverflowChanged = onVerticalOverflowChanged,
        wordActivationMode = wordActivationMode,
        onWordActivated = onWordActivated,
    )
}
