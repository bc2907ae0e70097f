/*
 * Draws one row of a lazy list that compares verses across modules. The row shows the item at the
 * given index, its selection from the shared state, and display flags from the preferences. A
 * header holds the bold abbreviation and an optional description. Below it, each screen section
 * shows an optional position line and its verse spans, styled for its module and book. Taps and
 * long presses are wired only when the copy-on-click preference is non-null. Both send an
 * ItemAction carrying the row index and a boolean.
 */
package ua.fenvovan.mp.feature.bible.comparison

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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.domain.profile.bible.VersesInDifferentModulesPreferences
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListText
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListPositionTextStyle

// One list entry: module abbreviation with optional description, followed by the module's verse sections.
class VersesInDifferentModulesItemContent(
    private val items: List<VersesInDifferentModulesItem>,
    private val state: VersesInDifferentModulesState,
    private val preferences: VersesInDifferentModulesPreferences,
    private val colors: InterfaceStyleColors,
    private val onEvent: (VersesInDifferentModulesUiEvent) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws, so callers should take it
        // from this same list's size.
        val item = items[index]
        val isSelected = index in state.selectedIndexes
        val selectionEnabled = preferences.copyingOnClick != null
        // The highlight depends on the click mode being set. When copyingOnClick is null, an index
        // found in selectedIndexes still draws with normal colors.
        val rowSelected = selectionEnabled && isSelected
        val primaryColor = if (rowSelected) colors.selectionForeground else colors.foreground
        val secondaryColor =
            if (rowSelected) colors.selectionForeground.copy(alpha = 0.82f) else colors.ancillaryText
        val rowBackground = if (rowSelected) {
            Modifier.background(colors.selectionBackground)
        } else {
            Modifier
        }
        // When copyingOnClick is null, no clickable modifier is added at all, so the row takes no
        // taps or long presses.
        val selectionModifier = preferences.copyingOnClick?.let {
            // Both lambdas are remembered with onEvent, index and mode as keys, so they are
            // rebuilt only when one of these changes. For example, switching the mode from true to
            // false makes new lambdas that carry the new booleans.
            val onLongClick = remember(onEvent, index, it) {
                verseLongClickAction(onEvent, index, it)
            }
            val onClick = remember(onEvent, index, it) {
                verseClickAction(onEvent, index, it)
            }
            Modifier.combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            )
        } ?: Modifier
        // Background and click handling come before padding in the chain, so the highlight and the
        // touch area also cover the padded edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(rowBackground)
                .then(selectionModifier)
                .padding(dialogListItemPadding(UiDimensions.spaceDense)),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = item.abbreviation,
                    style = MaterialTheme.typography.bodyLarge,
                    color = primaryColor,
                    fontWeight = FontWeight.Bold,
                )
                // The description takes the remaining width through weight(1f) and is cut with an
                // ellipsis after two lines. A blank description is skipped even when the
                // preference is on.
                if (preferences.showingModuleDescriptions && item.description.isNotBlank()) {
                    Text(
                        text = item.description,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = secondaryColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // Appearance is resolved separately for each section, since sections of one module can
            // belong to different books.
            item.screenSections.forEachIndexed { sectionIndex, section ->
                val listAppearance = rememberBibleVerseListAppearance(
                    moduleAbbreviation = item.abbreviation,
                    bookNumber = section.bookNumber,
                )
                // Only the first section sits flush under the header; each later one gets a 12dp
                // gap.
                val sectionSpacing = if (sectionIndex == 0) 0.dp else 12.dp
                val showSectionPosition =
                    preferences.showingEveryItemPosition && section.position.isNotBlank()
                if (showSectionPosition) {
                    Text(
                        text = section.position,
                        modifier = Modifier.padding(top = sectionSpacing),
                        style = rememberBibleVerseListPositionTextStyle(
                            appearance = listAppearance,
                            color = primaryColor,
                        ),
                    )
                }
                // The section gap goes on whichever element comes first. For a second section that
                // shows a position, the position text gets 12dp and the verse text only 2dp.
                // Without a position, the verse text itself gets the 12dp.
                if (section.textSpans.isNotEmpty()) {
                    BibleVerseListText(
                        spans = section.textSpans,
                        appearance = listAppearance,
                        color = primaryColor,
                        modifier = Modifier.padding(top = if (showSectionPosition) 2.dp else sectionSpacing),
                    )
                }
            }
        }
    }
}

// A tap does what the copy-on-click mode says; a long press does the other action.
private fun verseClickAction(
    onEvent: (VersesInDifferentModulesUiEvent) -> Unit,
    index: Int,
    copyingOnClick: Boolean,
): () -> Unit = { onEvent(VersesInDifferentModulesUiEvent.ItemAction(index, copyingOnClick)) }

/**
 * This sends the negated mode. With copyingOnClick true, a tap sends true and a long press sends
 * false.
 */
private fun verseLongClickAction(
    onEvent: (VersesInDifferentModulesUiEvent) -> Unit,
    index: Int,
    copyingOnClick: Boolean,
): () -> Unit = { onEvent(VersesInDifferentModulesUiEvent.ItemAction(index, !copyingOnClick)) }
