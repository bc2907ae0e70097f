package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_play_cd
import ua.fenvovan.mp.shared.generated.resources.tts_pronunciation_dialog_stop_cd

@Composable
private fun WordPronunciationVerseTextPopupActions(
    onPlay: () -> Unit,
    state: WordPronunciationEditorState,
    onDismiss: () -> Unit,
) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = UiDimensions.spaceSm),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One button both starts and stops the preview. Its icon and content description
                // follow versePreviewSpeaking, and onPlay is expected to toggle.
                SquareIconButton(
                    onClick = onPlay,
                    iconRes = if (state.versePreviewSpeaking) FenvoVanIcons.stop else FenvoVanIcons.play,
                    contentDescription = stringResource(
                        if (state.versePreviewSpeaking) Res.string.tts_pronunciation_dialog_stop_cd else Res.string.tts_pronunciation_dialog_play_cd,
                    ),
                    enabled = state.versePlainText.isNotBlank() && state.word.isNotBlank(),
                )
                SquareIconButton(
                    onClick = onDismiss,
                    iconRes = FenvoVanIcons.close,
                    contentDescription = stringResource(Res.string.dialog_close),
                )
            }
}

@Composable
private fun ColumnScope.WordPronunciationVerseTextPopupText(
    state: WordPronunciationEditorState,
    emptyVerseText: String,
    verseAnnotated: AnnotatedString,
    appColors: InterfaceStyleColors,
) {
            // A blank verse shows the placeholder instead, so any spans in verseAnnotated are
            // dropped.
            val verseTextDisplay = if (state.versePlainText.isBlank()) {
                AnnotatedString(emptyVerseText)
            } else {
                verseAnnotated
            }
            Text(
                text = verseTextDisplay,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = UiDimensions.spaceLg),
                color = appColors.foreground,
                style = MaterialTheme.typography.bodyLarge,
            )
}

/**
 * The key joins word and pin because one word can appear with several pins, and lazy list keys
 * must be unique. The NUL separator keeps the word and the pin text from running together into an
 * ambiguous key.
 */
private fun WordPronunciationListKey(row: WordPronunciationListRow): Any =
    "${row.word}\u0000${row.pin}"

private fun LazyListScope.WordPronunciationListItems(
    rows: List<WordPronunciationListRow>,
    selectedWord: String,
    selectedPin: PronunciationVersePin,
    appColors: InterfaceStyleColors,
    filterText: String,
    filterFromBeginning: Boolean,
    onSelectEntry: (String, PronunciationVersePin) -> Unit,
) {
                items(
                    items = rows,
                    key = { WordPronunciationListKey(it) },
                ) { row ->
                    val isSelected = row.word == selectedWord && row.pin == selectedPin
                    Text(
                        text = wordWithFilterHighlight(
                            row.word,
                            filterText,
                            filterFromBeginning,
                            appColors.foreground,
                            MaterialTheme.colorScheme.primary,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectEntry(row.word, row.pin) }
                            .padding(horizontal = UiDimensions.spaceSm),
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
}
