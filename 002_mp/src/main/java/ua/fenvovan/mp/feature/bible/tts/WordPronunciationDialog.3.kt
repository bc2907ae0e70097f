package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.tts.BibleVerseWordOccurrences
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_verse_text_empty

@Composable
private fun PronunciationTrailingActions(content: @Composable RowScope.() -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun WordPronunciationVerseTextPopup(
    expanded: Boolean,
    hostSize: IntSize,
    state: WordPronunciationEditorState,
    onDismiss: () -> Unit,
    onPlay: () -> Unit,
) {
    // Nothing is composed while collapsed, so the menu below is always passed expanded = true.
    if (!expanded) return
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    val screenMargin = windowMarginDp()
    // Host width minus the window margin on both sides, never negative
    val popupWidth = with(density) { hostSize.width.toDp() }
        .minus(screenMargin * 2)
        .coerceAtLeast(0.dp)

    val verseText = state.versePlainText
    // Rebuilt only when the verse text, word, occurrence or highlight colour changes.
    val annotated = remember(verseText, state.word, state.occurrence, colors.selectionForeground) {
        verseTextWithHighlightedOccurrence(
            verseText = verseText,
            word = state.word,
            occurrence = state.occurrence,
            highlightColor = colors.selectionForeground,
        )
    }
    val emptyText = stringResource(Res.string.tts_pronunciation_dialog_verse_text_empty)

    InterfaceDropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        alignEnd = true,
        modifier = Modifier.width(popupWidth),
        actionMaxHeight = 280.dp,
        windowMargin = screenMargin,
        trailingAction = {
            PronunciationTrailingActions {
                WordPronunciationPlayButton(state = state, onPlay = onPlay)
            }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(UiDimensions.spaceSm),
        ) {
            // A blank verse shows the dimmed placeholder instead, even though the annotated text
            // was still built.
            if (verseText.isBlank()) {
                Text(
                    text = emptyText,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.foreground.copy(alpha = 0.6f),
                    textAlign = TextAlign.Start,
                )
            } else {
                Text(
                    text = annotated,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Start,
                )
            }
        }
    }
}

/**
 * Returns the verse with the chosen occurrence of the word in bold and the highlight colour, or
 * the plain verse when no range is found.
 */
private fun verseTextWithHighlightedOccurrence(
    verseText: String,
    word: String,
    occurrence: Int?,
    highlightColor: Color,
): AnnotatedString {
    val range = BibleVerseWordOccurrences.rangeOfOccurrence(
        text = verseText,
        word = word,
        occurrence = occurrence,
    ) ?: return AnnotatedString(verseText)

    // The range is inclusive, so its end index is last + 1. For "In the beginning" with range
    // 3..5, this gives "In ", "the" and " beginning".
    val before = verseText.substring(0, range.first)
    val highlighted = verseText.substring(range.first, range.last + 1)
    // Empty when the occurrence ends at the last character of the verse.
    val after = if (range.last + 1 < verseText.length) verseText.substring(range.last + 1) else ""

    return buildAnnotatedString {
        append(before)
        withStyle(
            SpanStyle(
                color = highlightColor,
                fontWeight = FontWeight.Bold,
            )
        ) {
            append(highlighted)
        }
        append(after)
    }
}
