/*
 * Draws one clickable row holding two texts. Both take their colours from the passed
 * InterfaceStyleColors, and the second highlights matches of state.debouncedFilterText.
 */
package ua.fenvovan.mp.feature.subheading

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding

/**
 * One subheading row under its book header: chapter:verse, then the subheading text with the
 * filter matches highlighted. A click sends ItemClick.
 */
@Composable
internal fun SubheadingListItem(
    item: SubheadingItem,
    state: SubheadingsState,
    onEvent: (SubheadingsUiEvent) -> Unit,
    colors: InterfaceStyleColors,
) {
    // The action is keyed on onEvent and item, so a new one is built only when either changes.
    // Otherwise clickable gets the same object on each recomposition.
    val onClick = remember(onEvent, item) { ItemClickAction(onEvent, item) }
    // clickable comes before padding in the chain, so the click area covers the whole row, padding
    // included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(dialogListItemPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // The reference is built as chapter:verse, for example "3:16", in the ancillary colour.
        Text(
            text = "${item.chapterNumber}:${item.verseNumber}",
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodyMedium,
        )
        // weight(1f) gives this text all the width the reference leaves, so long subheadings wrap
        // instead of pushing the reference aside.
        Text(
            text = item.plainText.withHighlightedSearchMatches(state.debouncedFilterText),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}
