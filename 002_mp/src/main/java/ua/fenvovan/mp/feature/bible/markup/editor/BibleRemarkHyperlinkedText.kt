/*
 * Shows a remark as Compose text in which recognized Bible references and external URLs appear as
 * underlined, coloured links. The composable runs recognition in a LaunchedEffect keyed on the
 * text and module settings and stores the result in state. Until that finishes, the text renders
 * with no links. buildRemarkHyperlinkAnnotatedString then passes the references to
 * overlayBibleReferenceHyperlinks, which styles each character range and, when clickable, sends
 * taps to the URI handler or to the Bible-reference callback depending on the reference's external
 * flag.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.common.ui.gesture.TightTextLinkTouchTarget
import ua.fenvovan.mp.common.ui.layout.rememberContentWidthText
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference

@Composable
fun BibleRemarkHyperlinkedText(
    text: String,
    textStyle: TextStyle,
    moduleLanguage: String,
    moduleAbbreviation: String,
    recognizeModuleAbbreviations: Boolean,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    clickable: Boolean,
    onBibleReferenceClick: (RecognizedReference) -> Unit,
    modifier: Modifier = Modifier,
    wrapToContentWidth: Boolean = false,
) {
    // The state is keyed like the effect below, so any key change resets it to empty and old
    // offsets are never laid over new text before recognition finishes again.
    var recognizedReferences by remember(text, moduleLanguage, moduleAbbreviation, recognizeModuleAbbreviations) {
        mutableStateOf(emptyList<RecognizedReference>())
    }

    // A key change cancels and restarts this effect. Blank text skips recognition, and a blank
    // module language falls back to "en".
    LaunchedEffect(text, moduleLanguage, moduleAbbreviation, recognizeModuleAbbreviations) {
        recognizedReferences = if (text.isBlank()) {
            emptyList()
        } else {
            recognizeBibleReferences(text, moduleLanguage.ifBlank { "en" }, recognizeModuleAbbreviations, moduleAbbreviation)
        }
    }
    val uriHandler = LocalUriHandler.current
    val hyperlinkColor = interfaceStyleColors().hyperlink
    val contentWidthText = rememberContentWidthText()

    // Blank text is shown as a single space. Recognition returns no references for blank text, so
    // no link range can land on it.
    val annotatedText = buildRemarkHyperlinkAnnotatedString(
        text = text.ifBlank { " " },
        references = recognizedReferences,
        hyperlinkColor = hyperlinkColor,
        clickable = clickable,
        onBibleReferenceClick = onBibleReferenceClick,
        onExternalUrlClick = { url -> uriHandler.openUri(url) },
    )

    TightTextLinkTouchTarget {
        Text(
            text = annotatedText,
            modifier = if (wrapToContentWidth) {
                // contentWidthText receives every layout result in onTextLayout, even when its
                // modifier is not applied here.
                modifier.then(contentWidthText.modifier)
            } else {
                modifier
            },
            onTextLayout = { textLayoutResult ->
                contentWidthText.onTextLayout(textLayoutResult)

                val line0Height = textLayoutResult.getLineBottom(0) - textLayoutResult.getLineTop(0)
                val line1Height = if (textLayoutResult.lineCount > 1) {
                    // The second line is measured only when the layout wrapped. A single-line
                    // layout logs 0 for it.
                    textLayoutResult.getLineBottom(1) - textLayoutResult.getLineTop(1)
                } else {
                    0f
                }

                agentDebugLog(
                    location = "remarkBalloon",
                    message = "layout",
                    data = mapOf(
                        "lines" to textLayoutResult.lineCount.toString(),
                        "line0Px" to line0Height.toString(),
                        "line1Px" to line1Height.toString(),
                        "widthPx" to textLayoutResult.size.width.toString(),
                        "fontPx" to textLayoutResult.layoutInput.style.fontSize.value.toString() +
                            textLayoutResult.layoutInput.style.fontSize.type.toString(),
                        "density" to textLayoutResult.layoutInput.density.density.toString(),
                        "fontScale" to textLayoutResult.layoutInput.density.fontScale.toString(),
                    ),
                    hypothesisId = "BTS",
                )
            },
            style = textStyle.copy(
                color = interfaceStyleColors().foreground,
            ),
        )
    }
}

/**
 * The references' indices refer to this same string, so offsets map to themselves. An empty string
 * becomes a single space, matching what the composable shows for blank text.
 */
internal fun buildRemarkHyperlinkAnnotatedString(
    text: String,
    references: List<RecognizedReference>,
    hyperlinkColor: Color,
    clickable: Boolean,
    onBibleReferenceClick: (RecognizedReference) -> Unit,
    onExternalUrlClick: (String) -> Unit,
): AnnotatedString {
    if (text.isEmpty()) return AnnotatedString(" ")
    val baseText = AnnotatedString(text)
    return overlayBibleReferenceHyperlinks(
        text = baseText,
        references = references,
        hyperlinkColor = hyperlinkColor,
        clickable = clickable,
        onBibleReferenceClick = onBibleReferenceClick,
        onExternalUrlClick = onExternalUrlClick,
        mapOriginalOffset = { offset -> offset },
    )
}

/**
 * mapOriginalOffset turns offsets in the scanned string into offsets in the annotated text, for
 * callers whose displayed text differs from what was recognized. Ranges that fall outside the text
 * are clamped, and any that become empty are dropped.
 */
internal fun overlayBibleReferenceHyperlinks(
    text: AnnotatedString,
    references: List<RecognizedReference>,
    hyperlinkColor: Color,
    clickable: Boolean,
    onBibleReferenceClick: (RecognizedReference) -> Unit,
    onExternalUrlClick: (String) -> Unit,
    mapOriginalOffset: (Int) -> Int = { offset -> offset },
): AnnotatedString {
    if (references.isEmpty() || text.isEmpty()) return text
    val hyperlinkStyle = SpanStyle(
        color = hyperlinkColor,
        textDecoration = TextDecoration.Underline,
    )
    val builder = AnnotatedString.Builder(text)
    // Ranges are handled in order of start, and overlapping references are not merged, so both get
    // their style and link.
    references
        .sortedBy { it.startCharacterIndexInclusive }
        .forEach { reference ->
            val start = mapOriginalOffset(reference.startCharacterIndexInclusive)
                .coerceIn(0, text.length)
            val end = mapOriginalOffset(reference.endCharacterIndexExclusive)
                .coerceIn(start, text.length)
            if (start >= end) return@forEach
            builder.addStyle(hyperlinkStyle, start, end)
            // When not clickable, references keep the link look but get no link annotation, so
            // taps do nothing.
            if (clickable) {
                builder.addLink(
                    clickable = LinkAnnotation.Clickable(
                        tag = "${reference.startCharacterIndexInclusive}:${reference.endCharacterIndexExclusive}",
                        styles = TextLinkStyles(style = hyperlinkStyle),
                        linkInteractionListener = {
                            if (reference.external) {
                                // An external reference without a URL does nothing when tapped.
                                reference.externalUrl?.let(onExternalUrlClick)
                            } else {
                                onBibleReferenceClick(reference)
                            }
                        },
                    ),
                    start = start,
                    end = end,
                )
            }
        }
    // The builder was seeded with the input AnnotatedString, so its existing spans stay under the
    // added link styles.
    return builder.toAnnotatedString()
}
