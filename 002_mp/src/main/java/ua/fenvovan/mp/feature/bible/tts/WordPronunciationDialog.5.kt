package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.withBoldSelectionColorSearchMatches
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_list_empty

@Composable
private fun WordPronunciationList(
    rows: List<WordPronunciationListRow>,
    selectedWord: String,
    selectedPin: PronunciationVersePin,
    filterText: String,
    filterFromBeginning: Boolean,
    onSelectEntry: (word: String, pin: PronunciationVersePin) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    // The early return skips rememberLazyListState, so the scroll position is dropped while the
    // list is empty and starts at the top when rows reappear.
    if (rows.isEmpty()) {
        EmptyListMessage(
            text = stringResource(Res.string.tts_pronunciation_dialog_list_empty),
            modifier =
                modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.spaceLg),
        )
        return
    }
    val listState = rememberLazyListState()
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            wordPronunciationListContent(
                rows = rows,
                selectedWord = selectedWord,
                selectedPin = selectedPin,
                colors = colors,
                filterText = filterText,
                filterFromBeginning = filterFromBeginning,
                onSelectEntry = onSelectEntry,
            )
        }
        // Placed after the list in the Box so it draws on top, and it reads the same list state.
        LazyListScrollBar(lazyListState = listState)
    }
}

// Bolds and colors the part of the word that matches the trimmed filter text.
private fun wordWithFilterHighlight(
    word: String,
    filterText: String,
    fromBeginning: Boolean,
    baseColor: Color,
    hitColor: Color,
): AnnotatedString {
    // Trimming makes a whitespace-only filter show no highlight, and the highlight length is the
    // trimmed length.
    val query = filterText.trim()
    if (query.isEmpty()) {
        return AnnotatedString(text = word, spanStyle = SpanStyle(color = baseColor))
    }
    return if (fromBeginning) {
        if (!word.startsWith(prefix = query, ignoreCase = true)) {
            return AnnotatedString(text = word, spanStyle = SpanStyle(color = baseColor))
        }
        buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = hitColor,
                    fontWeight = FontWeight.Bold,
                ),
            ) {
                // Safe because startsWith guarantees the word is at least as long as the query.
                // The bold part keeps the word's own casing: filter " ab " on "Abel" bolds "Ab"
                // and leaves "el" in the base color.
                append(word.substring(0, query.length))
            }
            // Skips an empty trailing span when the query covers the whole word.
            if (query.length < word.length) {
                withStyle(SpanStyle(color = baseColor)) {
                    append(word.substring(query.length))
                }
            }
        }
    } else {
        // Without the prefix mode, highlighting goes to the shared search-match styling.
        withBoldSelectionColorSearchMatches(
            text = word,
            query = query,
            baseColor = baseColor,
            hitColor = hitColor,
        )
    }
}
