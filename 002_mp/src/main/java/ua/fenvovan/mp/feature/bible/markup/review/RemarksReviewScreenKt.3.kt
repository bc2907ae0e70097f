package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd

/**
 * The count gets a fixed width so the search field keeps its size as the digit count changes.
 */
private val RemarksReviewFilterCountWidth = 96.dp
private val RemarksReviewSearchFieldMaxWidth = 320.dp

@Composable
private fun RemarksReviewFilter(
    state: RemarksReviewState,
    filteredCount: Int,
    countLabel: String,
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(dialogContentPadding()),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field takes whatever space the count leaves, but never grows past the 320 dp cap on
        // wide layouts.
        SearchFilterTextField(
            value = state.filterText,
            onValueChange = { onEvent(RemarksReviewUiEvent.FilterChanged(it)) },
            clearSearchContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
            modifier = Modifier.weight(1f)
                .widthIn(max = RemarksReviewSearchFieldMaxWidth),
            autoFocus = false,
        )
        // Tapping the count copies the shown references, only when there are any.
        Box(
            modifier = Modifier
                .width(RemarksReviewFilterCountWidth)
                .heightIn(min = UiDimensions.minimumTouchTargetSize)
                .then(
                    if (filteredCount > 0) {
                        Modifier.clickable { onEvent(RemarksReviewUiEvent.CopyReferences) }
                    } else {
                        // With nothing to copy, the count stays inert, with no click handling or
                        // feedback.
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            // One line keeps the label inside the fixed 96 dp box.
            Text(
                text = countLabel,
                color = interfaceStyleColors().ancillaryText,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun LazyItemScope.RemarksReviewBookHeader(
    group: RemarksReviewBookGroup,
    expanded: Boolean,
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    // Tap expands or collapses the book, and long press toggles selection of the whole group; both
    // use bookNumber.
    RemarksReviewGroupHeader(
        title = group.bookTitle,
        count = group.items.size,
        expanded = expanded,
        onClick = { onEvent(RemarksReviewUiEvent.ToggleBookExpansion(group.bookNumber)) },
        onLongClick = { onEvent(RemarksReviewUiEvent.ToggleGroupSelection(group.bookNumber)) },
    )
}

/**
 * Rows are identified by referenceKey, so two items with the same reference would share one
 * identity.
 */
private fun remarksReviewItemKey(item: RemarksReviewItem): Any = item.referenceKey
