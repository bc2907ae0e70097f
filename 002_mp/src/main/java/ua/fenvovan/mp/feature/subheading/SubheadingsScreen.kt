/*
 * Shows a dialog that lists subheadings grouped by book number, with a book-set chip, a filter
 * field with a count, and buttons to expand all, collapse all and open settings. Data comes in
 * through SubheadingsState, and every user action goes out as a SubheadingsUiEvent through
 * onEvent. The list is flattened into one header row per book, plus item rows only for expanded
 * books. subheadingsBookHeaderIndex repeats that layout so a requested book can be turned into a
 * list index for scrolling. Loading, no-data and no-match messages take the place of the list.
 */
package ua.fenvovan.mp.feature.subheading

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.rememberDelayedVisibility
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.subheadings_browser_collapse_all_cd
import ua.fenvovan.mp.shared.generated.resources.subheadings_browser_empty
import ua.fenvovan.mp.shared.generated.resources.subheadings_browser_expand_all_cd
import ua.fenvovan.mp.shared.generated.resources.subheadings_browser_filter_empty
import ua.fenvovan.mp.shared.generated.resources.subheadings_browser_progress
import ua.fenvovan.mp.shared.generated.resources.subheadings_browser_title
import ua.fenvovan.mp.shared.generated.resources.subheadings_settings_cd
import ua.fenvovan.mp.shared.generated.resources.title_subheadings

/**
 * The count box has a fixed width, so the filter field, which takes the rest of the row by weight,
 * keeps the same width as the count text changes.
 */
private val SubheadingsFilterCountWidth = 96.dp
/**
 * Even with weight(1f), the filter field never grows wider than this, so on wide dialogs part of
 * the row stays unused.
 */
private val SubheadingsSearchFieldMaxWidth = 200.dp

/**
 * Builds the dialog from the state it is given and sends all interaction through onEvent or
 * onDismiss. It changes no state itself apart from remembered values and the list scroll position.
 */
@Composable
fun SubheadingsScreen(
    hostSize: IntSize,
    state: SubheadingsState,
    profilePrefs: ProfilePrefs,
    onEvent: (SubheadingsUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val request = state.request
    // showProgress comes from state.loading through rememberDelayedVisibility, and it controls
    // both progress indicators below.
    val showProgress = rememberDelayedVisibility(state.loading)
    // The module abbreviation goes into the title only when a request exists and the abbreviation
    // is not blank. A null request or an abbreviation of "  " gives the generic subheadings title.
    val title = request?.bibleModuleAbbreviation
        ?.takeIf(String::isNotBlank)
        ?.let { abbreviation -> stringResource(Res.string.subheadings_browser_title, abbreviation) }
        ?: stringResource(Res.string.title_subheadings)
    // Whether the filter is active depends on the debounced text, not the live field text. So the
    // count format can lag behind what the user is still typing.
    val filterActive = SearchQuery.parse(state.debouncedFilterText).blank.not()
    val filteredCount = state.items.size
    val allCount = state.allItems.size
    // formatSubheadingsCount gets the filtered count, the total count and the filter flag, and so
    // can show either a single number or a filtered-of-total form.
    val countText = formatSubheadingsCount(filteredCount, allCount, filterActive)
    // groupBy keeps each book's items in their original order, and the stable sortedBy orders the
    // books by ascending number. For example, items in books 40, 1, 40 become [(1, [b]), (40, [a,
    // c])].
    val groupedItems = remember(state.items, state.bookInfos) {
        state.items.groupBy { it.bookNumber }.toList().sortedBy { it.first }
    }
    // Expand all and collapse all are disabled when there are no groups. The settings button stays
    // enabled in every case.
    val hasGroups = groupedItems.isNotEmpty()

    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        contentPadding = PaddingValues(top = UiDimensions.spaceMd, bottom = UiDimensions.spaceMd),
        header = {
            TaskDialogTitleHeader(
                title = title,
                onDismiss = onDismiss,
                actions = {
                    SquareIconButton(
                        onClick = { onEvent(SubheadingsUiEvent.ExpandAll) },
                        imageVector = FenvoVanIcons.expandAll,
                        contentDescription = stringResource(Res.string.subheadings_browser_expand_all_cd),
                        enabled = hasGroups,
                        tint = colors.foreground,
                    )
                    SquareIconButton(
                        onClick = { onEvent(SubheadingsUiEvent.CollapseAll) },
                        imageVector = FenvoVanIcons.collapseAll,
                        contentDescription = stringResource(Res.string.subheadings_browser_collapse_all_cd),
                        enabled = hasGroups,
                        tint = colors.foreground,
                    )
                    SquareIconButton(
                        onClick = { onEvent(SubheadingsUiEvent.OpenSettings) },
                        imageVector = FenvoVanIcons.menuSettings,
                        contentDescription = stringResource(Res.string.subheadings_settings_cd),
                        tint = colors.foreground,
                    )
                },
            )
        },
    ) {
        // The book-set chip and the filter row stay above the list.
        BookSetSelectionChip(
            selection = state.bookSet,
            customBookSets = profilePrefs.bookSets.customBookSets,
            currentBookNumber = request?.currentBookNumber,
            books = state.bookInfos,
            onOpenSelector = { onEvent(SubheadingsUiEvent.OpenBookSetSelector) },
            onOpenIndividualBooks = { onEvent(SubheadingsUiEvent.OpenIndividualBooks) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding())
                .padding(bottom = UiDimensions.spaceXs),
        )
        // The filter field and the count box sit side by side under the chip, spaced spaceMd apart
        // and centred vertically.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = dialogHorizontalPadding(),
                    top = 0.dp,
                    end = dialogHorizontalPadding(),
                    bottom = UiDimensions.spaceXs,
                ),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field shows state.filterText and sends each edit as FilterTextChanged, so the
            // visible text changes only once the state reflects the event.
            SearchFilterTextField(
                value = state.filterText,
                onValueChange = { onEvent(SubheadingsUiEvent.FilterTextChanged(it)) },
                clearContentDescription = stringResource(
                    Res.string.module_selection_clear_search_cd,
                ),
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = SubheadingsSearchFieldMaxWidth),
                autoFocus = false,
            )
            Box(
                modifier = Modifier.width(SubheadingsFilterCountWidth),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = countText,
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
        // The branches are checked in order. Loading with no items yet shows the loading block. No
        // items at all shows the empty message. Items that the filter removes entirely show the
        // filter-empty message. Anything else shows the list.
        if (state.loading && state.allItems.isEmpty()) {
            // While showProgress is still false, nothing is drawn below the filter row during the
            // first load.
            if (showProgress) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(dialogHorizontalPadding()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(Res.string.subheadings_browser_progress),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        } else if (state.allItems.isEmpty()) {
            EmptyListMessage(
                stringResource(Res.string.subheadings_browser_empty),
                Modifier
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(vertical = 16.dp),
            )
        } else if (state.items.isEmpty()) {
            EmptyListMessage(
                stringResource(Res.string.subheadings_browser_filter_empty),
                Modifier
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(vertical = 16.dp),
            )
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // While reloading with items already present, the list stays visible and a thin
                // bar appears above it instead of the loading block.
                if (showProgress) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = dialogHorizontalPadding())
                            .padding(bottom = 8.dp),
                    )
                }
                val listState = rememberLazyListState()
                // The index is -1 when no scroll is requested or the book is not among the groups.
                // It is recomputed when the groups or the expansion set change, because both move
                // header positions.
                val targetHeaderIndex = remember(state.scrollToBookNumber, groupedItems, state.expandedBookNumbers) {
                    state.scrollToBookNumber?.let { bookNumber ->
                        subheadingsBookHeaderIndex(bookNumber, groupedItems, state.expandedBookNumbers)
                    } ?: -1
                }
                // The effect restarts whenever the computed index or the requested book changes.
                // It hands both to scrollToBook together with the list state and onEvent.
                LaunchedEffect(targetHeaderIndex, state.scrollToBookNumber) {
                    scrollToBook(
                        scrollToBookNumber = state.scrollToBookNumber,
                        scrollToHeaderIndex = targetHeaderIndex,
                        listState = listState,
                        onEvent = onEvent,
                    )
                }
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The rows go in this order: a book header, followed by that book's items only
                    // if it is expanded. subheadingsBookHeaderIndex counts rows the same way, so a
                    // change to either one has to be made in both.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The header label falls back from the book title to the book
                        // abbreviation, and then to the book number as digits when both are blank.
                        groupedItems.forEach { (bookNumber, bookItems) ->
                            val bookTitle = bookTitleFor(bookNumber, state.bookInfos)
                                .ifBlank { bookAbbreviationFor(bookNumber, state.bookInfos) }
                                .ifBlank { bookNumber.toString() }
                            val expanded = bookNumber in state.expandedBookNumbers
                            // The "book_" prefix keeps header keys separate from item keys, which
                            // never start with it.
                            item(key = "book_$bookNumber") {
                                SubheadingsBookHeader(
                                    title = bookTitle,
                                    count = bookItems.size,
                                    expanded = expanded,
                                    onClick = { onEvent(SubheadingsUiEvent.ToggleBookExpansion(bookNumber)) },
                                )
                            }
                            if (expanded) {
                                // LazyColumn needs unique keys, so two subheadings can only be
                                // told apart if they differ in source, book, chapter, verse or
                                // plain text.
                                items(
                                    bookItems,
                                    key = { subheading ->
                                        "${subheading.sourceAbbreviation}:${subheading.bookNumber}:${subheading.chapterNumber}:${subheading.verseNumber}:${subheading.plainText}"
                                    },
                                ) { item ->
                                    SubheadingListItem(
                                        item = item,
                                        state = state,
                                        onEvent = onEvent,
                                        colors = colors,
                                    )
                                }
                            }
                        }
                    }
                    // The scroll bar is drawn after the list in the same Box, so it lies over the
                    // list's top-start area and follows the same listState.
                    LazyListScrollBar(
                        state = listState,
                    )
                }
            }
        }
    }
}

// Index of the book's header row in the list, counting the rows of expanded books before it; -1 if absent.
fun subheadingsBookHeaderIndex(
    bookNumber: Int,
    groupedItems: List<Pair<Int, List<SubheadingItem>>>,
    expandedBookNumbers: Set<Int>,
): Int {
    var index = 0
    // Example: with groups (1, 3 items), (2, 2 items), (5, 4 items) and only book 1 expanded, book
    // 1 is at 0, book 2 at 4 and book 5 at 5. Book 7 gives -1.
    for ((groupBookNumber, bookItems) in groupedItems) {
        if (groupBookNumber == bookNumber) {
            return index
        }
        // Each earlier header counts as one row, and its item rows are added only when that book
        // is expanded.
        index++
        if (groupBookNumber in expandedBookNumbers) {
            index += bookItems.size
        }
    }
    return -1
}

/**
 * Draws one clickable book row with an expansion icon, the title and the item count. The whole row
 * sends onClick, and the caller turns that into ToggleBookExpansion.
 */
@Composable
private fun SubheadingsBookHeader(
    title: String,
    count: Int,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(dialogListItemPadding(UiDimensions.spaceMd)),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // expandLess is shown while the book is open, and expandMore while it is closed.
        Icon(
            imageVector = if (expanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
            contentDescription = null,
            modifier = Modifier.size(UiDimensions.collapsibleSectionIconSize),
            tint = colors.foreground,
        )
        // The title fills the space between the icon and the count, and long titles are cut to one
        // line with an ellipsis.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The count is the book's number of items in the current filtered list, and it shows even
        // when the book is collapsed.
        Text(
            text = count.toString(),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
