/*
 * Renders an HTML module document on desktop. It extracts the stylesheet, body and body font size
 * from the document and flattens the body into plain text, whose character offsets are used for
 * both highlighting and find. Find state is composable state that resets whenever documentHtml
 * changes and is driven by findRequest. An incoming highlight range is given in
 * readable-plain-text offsets and is remapped into the desktop plain text before
 * DesktopPseudoWebViewHtmlContent draws it.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.text.HtmlInlineStyleSheet
import ua.fenvovan.mp.common.text.htmlToHyperlinkPlainSegments
import ua.fenvovan.mp.common.text.htmlToReadablePlainText

@Composable
fun ModuleHtmlDocumentContent(
    documentHtml: String,
    baseUrl: String?,
    modifier: Modifier = Modifier,
    onHyperlinkClick: (String) -> Unit = {},
    findRequest: ModuleHtmlFindRequest = ModuleHtmlFindRequest(),
    onFindResult: (activeMatchIndex: Int, matchCount: Int) -> Unit = { _, _ -> },
    sourceModuleAbbreviation: String? = null,
    htmlStyle: String = "",
    onShowFullScreenHtml: (String) -> Unit = {},
    highlightPlainTextRange: IntRange? = null,
    wordActivationMode: ModuleHtmlWordActivationMode = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    onHyperlinkAnchor: (ModuleHtmlWordActivation) -> Unit = {},
) {
    val styleSheet = remember(documentHtml) { HtmlInlineStyleSheet.fromDocument(documentHtml) }
    val bodyHtml = remember(documentHtml) { moduleHtmlDocumentBody(documentHtml) }
    val bodyFontSizePx =
        remember(documentHtml) { moduleHtmlDocumentBodyFontSizePx(documentHtml) }
    val hyperlinkSegments = remember(bodyHtml) {
        bodyHtml.htmlToHyperlinkPlainSegments()
    }
    // Segments are joined with no separator, so offsets in plainText line up with the running
    // offsets of the segment texts.
    val plainText = remember(hyperlinkSegments) {
        hyperlinkSegments.joinToString(separator = "") { it.text }
    }
    val readablePlain = remember(documentHtml) {
        documentHtml.htmlToReadablePlainText()
    }
    // The highlight is null when no range is given or when its text slice cannot be found in
    // plainText.
    val desktopTtsHighlightRange =
        remember(readablePlain, plainText, highlightPlainTextRange) {
            highlightPlainTextRange?.let { range ->
                desktopPlainRangeForReadableSlice(
                    readablePlain = readablePlain,
                    desktopPlain = plainText,
                    readableRange = range,
                )
            }
        }
    // Both find states are keyed on documentHtml, so a new document starts with no matches and no
    // active index.
    var matchRanges by remember(documentHtml) { mutableStateOf<List<IntRange>>(emptyList()) }
    var activeIndex by remember(documentHtml) { mutableIntStateOf(-1) }
    // Keying on requestId lets the same action run again, for example NEXT pressed twice with a
    // new id each time.
    LaunchedEffect(documentHtml, findRequest.requestId, findRequest.action, findRequest.query) {
        when (findRequest.action) {
            ModuleHtmlFindAction.NONE -> Unit
            ModuleHtmlFindAction.CLEAR -> {
                matchRanges = emptyList()
                activeIndex = -1
                onFindResult(-1, 0)
            }
            ModuleHtmlFindAction.FIND -> {
                // FIND replaces earlier matches and reports index 0 (or -1 with count 0 when
                // nothing matches).
                val ranges = findCaseInsensitiveRanges(plainText, findRequest.query)
                matchRanges = ranges
                activeIndex = if (ranges.isEmpty()) -1 else 0
                onFindResult(activeIndex, ranges.size)
            }
            ModuleHtmlFindAction.NEXT -> {
                // NEXT does not wrap: with 3 matches and activeIndex 2, nothing changes and no
                // result is reported.
                if (matchRanges.isNotEmpty() && activeIndex < matchRanges.lastIndex) {
                    activeIndex += 1
                    onFindResult(activeIndex, matchRanges.size)
                }
            }
            ModuleHtmlFindAction.PREVIOUS -> {
                // PREVIOUS stops at the first match; at index 0 or -1 it does nothing.
                if (activeIndex > 0) {
                    activeIndex -= 1
                    onFindResult(activeIndex, matchRanges.size)
                }
            }
        }
    }
    DesktopPseudoWebViewHtmlContent(
        html = bodyHtml,
        highlightPlainTextRange = desktopTtsHighlightRange,
        modifier = modifier,
        styleSheet = styleSheet,
        fontSizePxOverride = bodyFontSizePx,
        onHyperlinkClick = onHyperlinkClick,
        findHighlightRanges = matchRanges,
        activeFindRange = matchRanges.getOrNull(activeIndex),
        onHyperlinkAnchor = onHyperlinkAnchor,
    )
}

// Maps a range in the readable plain text onto the desktop plain text by locating the same text slice there.
private fun desktopPlainRangeForReadableSlice(
    readablePlain: String,
    desktopPlain: String,
    readableRange: IntRange,
): IntRange? {
    if (readableRange.isEmpty() || readablePlain.isEmpty() || desktopPlain.isEmpty()) return null
    // Clamping keeps the substring in bounds: range 5..20 on a 10-character text gives start 5 and
    // exclusive end 10, a 5-character slice.
    val safeStart = readableRange.first.coerceIn(0, readablePlain.length)
    val safeEndExclusive = (readableRange.last + 1).coerceIn(safeStart, readablePlain.length)
    if (safeStart >= safeEndExclusive) return null
    val slice = readablePlain.substring(safeStart, safeEndExclusive)
    // Only the first occurrence is used, so if the same text appears earlier in desktopPlain, the
    // highlight lands on that earlier copy.
    val start = desktopPlain.indexOf(slice)
    return if (start < 0) null else start until (start + slice.length)
}
