/*
 * Draws one row of the cross-reference list for the item at a given index, taking its data from
 * the captured item list and its selection, filter and click settings from the shared state. The
 * class holds these inputs and exposes a composable invoke for each lazy-list slot. Selection
 * swaps the text and background colours. Clicks are wired only when the state has a click action
 * set, and their handlers are remembered per index. The row shows a position heading with an
 * optional relevance label, then the verse text, both highlighted by the debounced filter text.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListText
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListPositionTextStyle
import androidx.compose.ui.text.style.TextOverflow

internal class CrossReferencesForVerseItemContent(
	private val items: List<CrossReferencesForVerseItem>,
	private val request: CrossReferencesForVerseRequest?,
	private val state: CrossReferencesForVerseState,
	private val colors: InterfaceStyleColors,
	private val onEvent: (CrossReferencesForVerseUiEvent) -> Unit,
) {

	@Composable
	operator fun LazyItemScope.invoke(index: Int) {
		// The index must lie within items, or this throws.
		val item = items[index]
		// A null request passes an empty module abbreviation.
		val verseAppearance = rememberBibleVerseListAppearance(
			moduleAbbreviation = request?.bibleModuleAbbreviation.orEmpty(),
			bookNumber = item.targetReference.bookNumber,
		)
		val isSelected = index in state.selectedIndexes
		val textColor = if (isSelected) colors.selectionForeground else colors.foreground
		// Selected rows reuse the selection foreground at 82% alpha, so secondary text stays
		// readable on the selection background.
		val secondaryTextColor = if (isSelected) colors.selectionForeground.copy(alpha = 0.82f) else colors.ancillaryText
		// Null means unselected rows get no background modifier at all.
		val backgroundColor = if (isSelected) colors.selectionBackground else null
		val shortcutClickActionSet = state.copyingOnClick
		// Keyed on handler, index and action set, so a cached lambda is rebuilt whenever any of
		// them changes.
		val applyShortcutClickActionOnLongClick = remember(onEvent, index, shortcutClickActionSet) {
			crossReferenceLongClickAction(onEvent, index, shortcutClickActionSet)
		}
		val useShortcutClickActionOnSimpleClick = remember(onEvent, index, shortcutClickActionSet) {
			crossReferenceClickAction(onEvent, index, shortcutClickActionSet)
		}
		// Background and clickable come before padding, so the highlight and the touch area also
		// cover the padded edge.
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.then(if (backgroundColor == null) Modifier else Modifier.background(backgroundColor))
				.then(
					if (shortcutClickActionSet == null) Modifier
					else Modifier.combinedClickable(
						onLongClick = applyShortcutClickActionOnLongClick,
						onClick = useShortcutClickActionOnSimpleClick,
					)
				)
				.padding(dialogListItemPadding(UiDimensions.spaceDense)),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			Row(
				modifier = Modifier.fillMaxWidth(),
				verticalAlignment = Alignment.CenterVertically,
				horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceDense),
			) {
				// Weight without fill lets the heading shrink and ellipsize, so a relevance label
				// still fits on the same line.
				Text(
					text = "${item.bookAbbreviation} ${item.chapterAndVersesLabel}".withHighlightedSearchMatches(state.debouncedFilterText),
					modifier = Modifier.weight(1f, fill = false),
					style = rememberBibleVerseListPositionTextStyle(verseAppearance, textColor),
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
					softWrap = false,
				)
				// Blank labels are omitted rather than left as an empty slot.
				if (item.relevanceLabel.isNotBlank()) {
					Text(
						text = item.relevanceLabel,
						style = MaterialTheme.typography.labelSmall,
						color = secondaryTextColor,
						maxLines = 1,
						overflow = TextOverflow.Ellipsis,
						softWrap = false,
					)
				}
			}
			BibleVerseListText(
				spans = item.verseTextSpans,
				appearance = verseAppearance,
				color = textColor,
				searchQuery = state.debouncedFilterText,
			)
		}
	}
}
