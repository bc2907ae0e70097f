package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.markup_delete
import ua.fenvovan.mp.shared.generated.resources.remarks_review_empty
import ua.fenvovan.mp.shared.generated.resources.remarks_review_filter_empty

@Composable
private fun ColumnScope.remarksReviewContent(
    state: RemarksReviewState,
    groups: List<RemarksReviewBookGroup>,
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    // Branch order matters: loading wins over any data, and the no-remarks check must precede the
    // groups check, since empty allItems also leaves groups empty and would otherwise show the
    // filter message.
    when {
        state.loading -> {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        state.allItems.isEmpty() -> {
            EmptyListMessage(
                text = stringResource(Res.string.remarks_review_empty),
                modifier = Modifier.padding(
                    horizontal = dialogHorizontalPadding(),
                    vertical = UiDimensions.spaceMd,
                ),
            )
        }

        // Reached only when remarks exist but the current filter left no book group.
        groups.isEmpty() -> {
            EmptyListMessage(
                text = stringResource(Res.string.remarks_review_filter_empty),
                modifier = Modifier.padding(
                    horizontal = dialogHorizontalPadding(),
                    vertical = UiDimensions.spaceMd,
                ),
            )
        }

        else -> {
            // Remembered only inside this branch, so leaving it (loading, or an empty result)
            // drops the scroll position. The same state feeds the scrollbar so both stay in step.
            val listState = rememberLazyListState()
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // Each book group is a header item, followed by its remarks while expanded.
                    groups.forEach { group ->
                        val expanded = group.bookNumber in state.expandedBookNumbers
                        // Lazy keys must be unique across the whole list; the prefix keeps header
                        // keys apart from remark keys, and bookNumber must not repeat across
                        // groups.
                        item(key = "group-${group.bookNumber}") {
                            remarksReviewGroupContent(group, expanded, onEvent)
                        }
                        if (expanded) {
                            // Collapsed groups emit no rows at all, so item keys only need to be
                            // unique among expanded groups.
                            items(
                                items = group.items,
                                key = { item -> item.key },
                            ) { item ->
                                RemarksReviewListItem(
                                    item = item,
                                    selected = item.key in state.selectedItemKeys,
                                    currentPopupTarget = state.currentPopupTarget,
                                    currentPopupAnchorBounds = state.currentPopupAnchorBounds,
                                    currentPopupHref = state.currentPopupHref,
                                    currentPopupAnchorOffset = state.currentPopupAnchorOffset,
                                    currentPopupShowAbove = state.currentPopupShowAbove,
                                    onEvent = onEvent,
                                )
                            }
                        }
                    }
                }
                // Declared after the list so the Box draws it on top.
                LazyListScrollBar(
                    listState = listState,
                )
            }
        }
    }
}

@Composable
private fun RemarksReviewDeleteButton(onEvent: (RemarksReviewUiEvent) -> Unit) {
    // Only emits ConfirmDelete; what gets deleted is decided by whoever handles the event.
    TextButton(
        onClick = { onEvent(RemarksReviewUiEvent.ConfirmDelete) },
        content = { Text(stringResource(Res.string.markup_delete)) },
    )
}
