/*
 * Draws one row of a lazy word-pronunciation list, showing the word with its filter match
 * highlighted, its place text and its pronunciation side by side. Each row is read by index from
 * the items list held at construction, so the index must lie within that list. Tapping a row
 * passes its word and pin to onSelectEntry. A row shows as selected only when it matches both
 * selectedWord and selectedPin.
 */
package ua.fenvovan.mp.feature.bible.tts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.selectionModeChrome
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

private class WordPronunciationListItem(
    private val items: List<WordPronunciationListRow>,
    private val selectedWord: String?,
    private val selectedPin: PronunciationVersePin?,
    private val colors: InterfaceStyleColors,
    private val filterText: String,
    private val filterFromBeginning: Boolean,
    private val onSelectEntry: (String, PronunciationVersePin?) -> Unit,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Both the word and the pin must match, so entries that share a word but have different
        // pins are highlighted separately. A null selectedPin matches only rows whose pin is null.
        val selected = item.word == selectedWord && item.pin == selectedPin
        val word = item.word
        val foreground = colors.foreground
        val selectionForeground = colors.selectionForeground
        // The label is remembered against every input to the highlight, both colors included. It
        // is rebuilt when the filter or the theme changes and reused on any other recomposition.
        val wordLabel = remember(word, filterText, filterFromBeginning, foreground, selectionForeground) {
            wordWithFilterHighlight(word, filterText, filterFromBeginning, foreground, selectionForeground)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (selected) Modifier.background(colors.selectionModeChrome().background) else Modifier)
                .clickable { onSelectEntry(item.word, item.pin) }
                .padding(horizontal = dialogHorizontalPadding(), vertical = UiDimensions.spaceSm)
                .heightIn(min = UiDimensions.minimumTouchTargetSize),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weights of 1, 0.75 and 1 split the space left after padding into 2.75 parts, so
            // 110dp gives 40dp, 30dp and 40dp. Each text stays on one line and ends with an
            // ellipsis when it overflows.
            Text(
                text = wordLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = item.placeText,
                modifier = Modifier
                    .weight(0.75f)
                    .padding(horizontal = UiDimensions.spaceMd),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = item.pronunciation,
                modifier = Modifier.weight(1f),
                color = colors.foreground,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
