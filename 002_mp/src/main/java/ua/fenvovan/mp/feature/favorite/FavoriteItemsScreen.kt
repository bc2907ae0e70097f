/*
 * Shows a dialog of favorite dictionary topics or commentaries, with a filter field, a count
 * label, a tap action bar, a list of collapsible groups, and three dialogs for deleting and
 * importing. FavoriteItemsScreen keeps no screen state of its own apart from scroll position and
 * the measured list height. It draws everything from FavoriteItemsUiState and reports each user
 * action as a FavoriteItemsUiEvent through onEvent, so any visible change depends on the caller
 * sending back an updated state. FavoriteGroupHeader draws the toggle row of each group.
 * FavoriteItemRow draws each favorite and hands the measured list height on to
 * ExpandableSearchResultItem. The overflow menu names its entries with the string ids declared
 * below, and its click handler turns those ids back into events.
 */
package ua.fenvovan.mp.feature.favorite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.favorite.FavoriteSortingType
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsItemLongPress
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsTapActionBar
import ua.fenvovan.mp.feature.module.search.ExpandableSearchResultItem
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_add
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_delete
import ua.fenvovan.mp.shared.generated.resources.action_group_favorites_by_modules
import ua.fenvovan.mp.shared.generated.resources.action_import_from_another_profile
import ua.fenvovan.mp.shared.generated.resources.action_replace
import ua.fenvovan.mp.shared.generated.resources.favorites_empty
import ua.fenvovan.mp.shared.generated.resources.favorites_filter_empty
import ua.fenvovan.mp.shared.generated.resources.favorites_import_replace_or_add
import ua.fenvovan.mp.shared.generated.resources.message_confirm_favorite_items_deleting
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.radio_button_sorting_by_creation_timestamp_descending
import ua.fenvovan.mp.shared.generated.resources.radio_button_sorting_by_order
import ua.fenvovan.mp.shared.generated.resources.reading_places_delete_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_collapse_all_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_expand_all_cd
import ua.fenvovan.mp.shared.generated.resources.title_all_favorites
import ua.fenvovan.mp.shared.generated.resources.title_favorite_commentaries
import ua.fenvovan.mp.shared.generated.resources.title_favorite_dictionary_topics
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_show_descriptions

/**
 * Each id is used twice, once when the menu entries are built and once in onActionClick. Ids must
 * stay distinct: two entries sharing an id would both reach whichever branch of the when matches
 * first.
 */
private const val OVERFLOW_SORT_ORDER = "favorites.sort_order"
private const val OVERFLOW_SORT_TIMESTAMP = "favorites.sort_timestamp"
private const val OVERFLOW_GROUP = "favorites.group"
private const val OVERFLOW_SHOW_DESCRIPTIONS = "favorites.show_descriptions"
private const val OVERFLOW_IMPORT = "favorites.import"

/**
 * The count label sits in a box of fixed width, so a change in its text length never resizes the
 * search field. The field grows with weight(1f) up to the 220 dp cap.
 */
private val FavoriteItemsFilterCountWidth = 56.dp
private val FavoriteItemsSearchFieldMaxWidth = 220.dp

/**
 * The state parameter is read-only here, and every click, toggle and text change leaves only as an
 * onEvent call. The three dialogs at the end are composed after the scaffold, so they appear
 * whenever their flags in the state are set, whatever the list shows.
 */
@Composable
fun FavoriteItemsScreen(
    hostSize: IntSize,
    state: FavoriteItemsUiState,
    onEvent: (FavoriteItemsUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    val listState = rememberLazyListState()
    // The when has no else branch, so it must cover every FavoriteKind value. A new kind would
    // need its own title branch here.
    val title = when (state.kind) {
        FavoriteKind.DICTIONARY_TOPICS ->
            stringResource(Res.string.title_favorite_dictionary_topics)
        FavoriteKind.COMMENTARIES ->
            stringResource(Res.string.title_favorite_commentaries)
    }
    // This is false when there are no groups, or when every group is empty. It gates the
    // expand-all and collapse-all buttons.
    val hasGroups = state.groups.any { it.items.isNotEmpty() }
    // The same flag chooses the wording of the count label and the message shown for an empty
    // list.
    val filterActive = favoriteItemsFilterActive(state.filter)
    // The selected count reaches the label only in selection mode. Outside that mode 0 is passed,
    // even if selectedIds still holds ids.
    val idsVisible = if (state.selectionMode) state.selectedIds.size else 0
    // The resulting text is drawn in the fixed-width box beside the search field.
    val countLabel = formatFavoriteItemsCount(
        state.filteredCount,
        state.totalCount,
        filterActive,
        idsVisible,
    )
    val bodyPadding = dialogListBodyPadding()
    // Closes the topmost open dialog first, then selection mode, and only then the screen.
    val onClose: () -> Unit = remember(state, onEvent) {
        {
            // The lambda is remembered with state as a key, so it is rebuilt on each new state and
            // always tests the current flags. Example: with showDeleteConfirm true and
            // selectionMode true, one dismiss sends only DismissDeleteConfirm. A second dismiss
            // then sends ExitSelection.
            when {
                state.showDeleteConfirm -> onEvent(FavoriteItemsUiEvent.DismissDeleteConfirm)
                state.importReplaceConfirmProfile != null ->
                    onEvent(FavoriteItemsUiEvent.DismissImportReplaceConfirm)
                state.showImportPicker -> onEvent(FavoriteItemsUiEvent.DismissImportPicker)
                state.selectionMode -> onEvent(FavoriteItemsUiEvent.ExitSelection)
                else -> onEvent(FavoriteItemsUiEvent.Close)
            }
        }
    }

    // The scaffold's dismiss goes through the layered onClose. The close button in the title
    // header sends Close straight away, whatever dialog or selection is open.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onClose,
        contentPadding = bodyPadding,
        header = {
            TaskDialogTitleHeader(
                title = title,
                onDismiss = { onEvent(FavoriteItemsUiEvent.Close) },
                actions = {
                    val headerColor = selectionModeAwareContentColor()
                    if (state.selectionMode) {
                        // In selection mode the header shows selected over filtered items, for
                        // example "3 / 12" when three of twelve visible favorites are chosen.
                        Text(
                            text = "${state.selectedIds.size} / ${state.filteredCount}",
                            color = headerColor,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(end = UiDimensions.spaceMd),
                        )
                        // The button is disabled while nothing is selected. It only sends
                        // DeleteSelectedClicked, and the confirmation dialog below appears once
                        // the state sets showDeleteConfirm.
                        SquareIconButton(
                            onClick = { onEvent(FavoriteItemsUiEvent.DeleteSelectedClicked) },
                            imageVector = FenvoVanIcons.delete,
                            contentDescription = stringResource(Res.string.reading_places_delete_cd),
                            enabled = state.selectedIds.isNotEmpty(),
                            tint = headerColor,
                        )
                    } else {
                        // These buttons appear only outside selection mode and only when some
                        // group has items. They send events and do not change
                        // expandedModuleAbbreviations directly.
                        if (hasGroups) {
                            SquareIconButton(
                                onClick = { onEvent(FavoriteItemsUiEvent.ExpandAllGroups) },
                                imageVector = FenvoVanIcons.expandAll,
                                contentDescription = stringResource(Res.string.remarks_review_expand_all_cd),
                                tint = headerColor,
                            )
                            SquareIconButton(
                                onClick = { onEvent(FavoriteItemsUiEvent.CollapseAllGroups) },
                                imageVector = FenvoVanIcons.collapseAll,
                                contentDescription = stringResource(Res.string.remarks_review_collapse_all_cd),
                                tint = headerColor,
                            )
                        }
                        // The two sorting entries act like radio options: each is checked only
                        // when sortingType equals its own value. Showing descriptions can be
                        // toggled only while grouped by modules. Import is enabled only when other
                        // profiles exist.
                        DialogActionsOverflowMenu(
                            actions = listOf(
                                DialogOverflowAction(
                                    id = OVERFLOW_SORT_ORDER,
                                    label = Res.string.radio_button_sorting_by_order,
                                    checked = state.sortingType == FavoriteSortingType.BY_KEY,
                                ),
                                DialogOverflowAction(
                                    id = OVERFLOW_SORT_TIMESTAMP,
                                    label = Res.string.radio_button_sorting_by_creation_timestamp_descending,
                                    checked = state.sortingType == FavoriteSortingType.BY_TIMESTAMP_DESC,
                                ),
                                DialogOverflowAction(
                                    id = OVERFLOW_GROUP,
                                    label = Res.string.action_group_favorites_by_modules,
                                    checked = state.groupedByModules,
                                ),
                                DialogOverflowAction(
                                    id = OVERFLOW_SHOW_DESCRIPTIONS,
                                    label = Res.string.verses_in_different_modules_show_descriptions,
                                    checked = state.showingModuleDescriptions,
                                    enabled = state.groupedByModules,
                                ),
                                DialogOverflowAction(
                                    id = OVERFLOW_IMPORT,
                                    label = Res.string.action_import_from_another_profile,
                                    enabled = state.otherProfiles.isNotEmpty(),
                                    showDividerAbove = true,
                                ),
                            ),
                            onActionClick = { id ->
                                when (id) {
                                    // The menu reports the id of the entry clicked, and this when
                                    // maps it back to an event. An id with no branch does nothing,
                                    // because the when has no else.
                                    OVERFLOW_SORT_ORDER -> onEvent(
                                        FavoriteItemsUiEvent.SortingSelected(FavoriteSortingType.BY_KEY),
                                    )
                                    OVERFLOW_SORT_TIMESTAMP -> onEvent(
                                        FavoriteItemsUiEvent.SortingSelected(FavoriteSortingType.BY_TIMESTAMP_DESC),
                                    )
                                    // The toggle events carry no value, so the receiver must flip
                                    // the current flag itself.
                                    OVERFLOW_GROUP -> onEvent(FavoriteItemsUiEvent.ToggleGroupedByModules)
                                    OVERFLOW_SHOW_DESCRIPTIONS ->
                                        onEvent(FavoriteItemsUiEvent.ToggleShowModuleDescriptions)
                                    OVERFLOW_IMPORT -> onEvent(FavoriteItemsUiEvent.ImportFromProfileClicked)
                                }
                            },
                        )
                    }
                },
            )
        },
    ) {
        // The filter row pairs the search field with the count label. It uses the same horizontal
        // padding as the action bar and the list messages below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding())
                .padding(bottom = UiDimensions.spaceXs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // The field always shows state.filter. Each keystroke sends FilterChanged, and the
            // text changes on screen only once a state with the new filter comes back.
            SearchFilterTextField(
                value = state.filter,
                onValueChange = { onEvent(FavoriteItemsUiEvent.FilterChanged(it)) },
                clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = FavoriteItemsSearchFieldMaxWidth),
            )
            // The box width is fixed at 56 dp and the label is centred inside it.
            Box(
                modifier = Modifier.width(FavoriteItemsFilterCountWidth),
                contentAlignment = Alignment.Center,
            ) {
                // The label stays on one line. It does not wrap, and text wider than the box is
                // clipped rather than pushing the layout.
                Text(
                    text = countLabel,
                    color = colors.foreground,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Tapping Share and long-pressing it both send ShareSelected. Long-pressing the copy
        // control sends its own CopyCheckboxLongClick event.
        FoundItemsTapActionBar(
            copyingOnClick = state.copyingOnClick,
            selectedCount = state.selectedIds.size,
            onCopyingOnClickChanged = { checked ->
                onEvent(FavoriteItemsUiEvent.CopyingOnClickChanged(checked))
            },
            onCopyLongClick = {
                onEvent(FavoriteItemsUiEvent.CopyCheckboxLongClick)
            },
            onShareClick = { onEvent(FavoriteItemsUiEvent.ShareSelected) },
            onShareLongClick = { onEvent(FavoriteItemsUiEvent.ShareSelected) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dialogHorizontalPadding())
                .padding(bottom = UiDimensions.dialogSectionSpacing),
            contentPadding = PaddingValues(0.dp),
            itemLongPress = FoundItemsItemLongPress.SELECT,
        )
        // The box fills the rest of the dialog body, so the spinner and the empty message can be
        // centred in that space.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The branches are checked in order: loading comes first, then emptiness, then the
            // list. A loading state hides the list even if it already has groups.
            when {
                state.loading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                // all returns true for an empty group list too. So both "no groups" and "only
                // empty groups" show the empty message.
                state.groups.all { it.items.isEmpty() } -> {
                    // With a filter active the message refers to the filter. Otherwise it says
                    // there are no favorites at all.
                    val emptyText = if (filterActive) {
                        stringResource(Res.string.favorites_filter_empty)
                    } else {
                        stringResource(Res.string.favorites_empty)
                    }
                    EmptyListMessage(
                        text = emptyText,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = dialogHorizontalPadding()),
                    )
                }
                else -> {
                    // The height is remembered only inside this branch. It starts at 0 each time
                    // the list enters composition, for example after loading, until onSizeChanged
                    // reports the first measurement.
                    var listHeightPx by remember { mutableIntStateOf(0) }
                    // The LazyColumn and the scrollbar share listState, which is remembered at the
                    // top of the screen. The scroll position therefore survives a change between
                    // the loading, empty and list branches.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .onSizeChanged { listHeightPx = it.height },
                        state = listState,
                    ) {
                        // Each group adds one header item and, only when expanded, one row per
                        // favorite. Keys must be unique across the whole list, so the same item id
                        // in two groups, or two groups with one abbreviation, would clash in the
                        // LazyColumn.
                        state.groups.forEach { group ->
                            val groupKey = group.moduleAbbreviation
                            // Expansion is keyed by moduleAbbreviation even when favorites are not
                            // grouped. The single group's key is still its abbreviation, although
                            // the header shows a generic title.
                            val expanded = state.expandedModuleAbbreviations.contains(groupKey)
                            item(key = "group-$groupKey") {
                                FavoriteGroupHeader(
                                    abbreviation = if (state.groupedByModules) {
                                        group.moduleAbbreviation
                                    } else {
                                        stringResource(Res.string.title_all_favorites)
                                    },
                                    description = group.moduleDescription,
                                    showDescription = state.groupedByModules && state.showingModuleDescriptions,
                                    count = group.items.size,
                                    expanded = expanded,
                                    onToggle = {
                                        onEvent(FavoriteItemsUiEvent.ToggleGroupExpanded(groupKey))
                                    },
                                )
                            }
                            // A collapsed group adds only its header to the list. Rows are created
                            // for the items of expanded groups alone.
                            if (expanded) {
                                // A row is expanded while its id is in expandedPreviewIds, which
                                // the row's toggle flips through TogglePreview.
                                items(
                                    items = group.items,
                                    key = { it.id },
                                ) { item ->
                                    FavoriteItemRow(
                                        item = item,
                                        filter = state.filter,
                                        selected = state.selectedIds.contains(item.id),
                                        expanded = state.expandedPreviewIds.contains(item.id),
                                        listHeightPx = listHeightPx,
                                        tapEnabled = true,
                                        onClick = {
                                            onEvent(FavoriteItemsUiEvent.ItemClicked(item.id))
                                        },
                                        onLongClick = {
                                            onEvent(FavoriteItemsUiEvent.ItemLongClicked(item.id))
                                        },
                                        onTogglePreview = {
                                            onEvent(FavoriteItemsUiEvent.TogglePreview(item.id))
                                        },
                                    )
                                }
                            }
                        }
                    }
                    // The scrollbar reads the same listState, so it follows both scrolling and
                    // changes in content height as groups expand.
                    LazyListScrollBar(state = listState)
                }
            }
        }
    }

    // The number in the message is the size of selectedIds when the dialog is drawn. Delete sends
    // ConfirmDeleteSelected, while Cancel or dismissing sends DismissDeleteConfirm.
    if (state.showDeleteConfirm) {
        val count = state.selectedIds.size
        // remember(onEvent) keeps one dismiss lambda across recompositions, creating a new one
        // only when onEvent itself changes.
        AppAlertDialog(
            onDismissRequest = remember(onEvent) { { onEvent(FavoriteItemsUiEvent.DismissDeleteConfirm) } },
            text = {
                Text(stringResource(Res.string.message_confirm_favorite_items_deleting, count))
            },
            confirmButton = {
                DestructiveActionButton(
                    onClick = {
                        onEvent(FavoriteItemsUiEvent.ConfirmDeleteSelected)
                    },
                ) {
                    Text(stringResource(Res.string.action_delete))
                }
            },
            dismissButton = {
                SecondaryActionButton(
                    onClick = { onEvent(FavoriteItemsUiEvent.DismissDeleteConfirm) },
                ) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
        )
    }

    // The picker lists one clickable line per other profile. Choosing a line sends
    // ImportProfileSelected with that name. The only button is Cancel, which sends
    // DismissImportPicker.
    if (state.showImportPicker) {
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(FavoriteItemsUiEvent.DismissImportPicker) }
            },
            title = {
                Text(stringResource(Res.string.action_import_from_another_profile))
            },
            text = {
                Column {
                    // If otherProfiles is empty, the column has no lines. The menu entry that
                    // opens this picker is disabled in that case.
                    state.otherProfiles.forEach { profileName ->
                        Text(
                            text = profileName,
                            modifier = Modifier
                                .fillMaxWidth()
                                .combinedClickable(onClick = {
                                    onEvent(FavoriteItemsUiEvent.ImportProfileSelected(profileName))
                                })
                                .padding(vertical = UiDimensions.spaceSm),
                        )
                    }
                }
            },
            confirmButton = {
                SecondaryActionButton(
                    onClick = { onEvent(FavoriteItemsUiEvent.DismissImportPicker) },
                ) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
        )
    }

    // Reading the property into a local gives the dialog lambdas a non-null String to put into the
    // message.
    val importConfirmProfile = state.importReplaceConfirmProfile
    if (importConfirmProfile != null) {
        // Replace sends ConfirmImportReplace and Add sends ConfirmImportAdd, so both buttons start
        // an import. Only dismissing the dialog sends DismissImportReplaceConfirm.
        AppAlertDialog(
            onDismissRequest = remember(onEvent) {
                { onEvent(FavoriteItemsUiEvent.DismissImportReplaceConfirm) }
            },
            text = {
                Text(stringResource(Res.string.favorites_import_replace_or_add, importConfirmProfile))
            },
            confirmButton = {
                PrimaryActionButton(
                    onClick = { onEvent(FavoriteItemsUiEvent.ConfirmImportReplace) },
                ) {
                    Text(stringResource(Res.string.action_replace))
                }
            },
            dismissButton = {
                SecondaryActionButton(
                    onClick = { onEvent(FavoriteItemsUiEvent.ConfirmImportAdd) },
                ) {
                    Text(stringResource(Res.string.action_add))
                }
            },
        )
    }
}

/**
 * The whole header row is one click target that calls onToggle. The chevron points up when
 * expanded and down when collapsed, and the favorite count sits at the far end of the row.
 */
@Composable
private fun FavoriteGroupHeader(
    abbreviation: String,
    description: String,
    showDescription: Boolean,
    count: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val colors = interfaceStyleColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(dialogListItemPadding(UiDimensions.spaceMd)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
    ) {
        // contentDescription is null, so accessibility services skip the chevron. The abbreviation
        // text is what labels the row.
        Icon(
            imageVector = if (expanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
            contentDescription = null,
            modifier = Modifier.size(UiDimensions.collapsibleSectionIconSize),
            tint = colors.foreground,
        )
        Text(
            text = abbreviation,
            color = colors.foreground,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        // The description appears only when asked for and not blank. Either the description or an
        // empty weighted Box takes the remaining width, so the count stays right-aligned in both
        // cases.
        if (showDescription && description.isNotBlank()) {
            Text(
                text = description,
                color = colors.ancillaryText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
        } else {
            Box(modifier = Modifier.weight(1f))
        }
        // The count is the number of items in the group passed in by the caller, not a total
        // across the list.
        Text(
            text = count.toString(),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The row draws one favorite in three parts: a header with position and timestamp, a preview that
 * can expand, and a selection highlight. It sends taps, long presses and preview toggles through
 * the three callbacks. tapEnabled lets a caller show a row that cannot be tapped; this screen
 * always passes true.
 */
@Composable
internal fun FavoriteItemRow(
    item: FavoriteItemUi,
    filter: String,
    selected: Boolean,
    expanded: Boolean,
    listHeightPx: Int,
    tapEnabled: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onTogglePreview: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // isExpandable decides whether the expand control appears and which preview text is drawn
    // below the header.
    val expandable = item.isExpandable
    // The tap handlers go only on the header column and the preview texts, not on the outer
    // Column. The other parts of ExpandableSearchResultItem do not fire onClick or onLongClick.
    // With tapEnabled false, the row ignores taps and long presses.
    val rowTap = if (tapEnabled) {
        // One modifier instance is applied to the header column and to whichever preview text is
        // shown, so both respond to the same taps and long presses.
        Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)
    } else {
        Modifier
    }
    // The background comes before padding in the chain, so a selected row is tinted across its
    // padding as well.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selected) {
                    Modifier.background(colors.selectionBackground)
                } else {
                    Modifier
                },
            )
            .padding(dialogListItemPadding()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // expanded is combined with expandable, so an id left in expandedPreviewIds never opens a
        // row that cannot expand.
        ExpandableSearchResultItem(
            expanded = expanded && expandable,
            onToggleExpanded = onTogglePreview,
            showExpandControl = expandable,
            listHeightPx = listHeightPx,
            header = {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .then(rowTap),
                ) {
                    // The position label is passed through withHighlightedSearchMatches with the
                    // current filter, the same way as both preview texts below.
                    Text(
                        text = item.positionLabel.withHighlightedSearchMatches(filter),
                        color = colors.foreground,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // The timestamp line is left out when its label is blank, so the header then
                    // has a single line.
                    if (item.timestampLabel.isNotBlank()) {
                        Text(
                            text = item.timestampLabel,
                            color = colors.ancillaryText,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            },
            expandedContent = {
                Text(
                    text = item.previewText.withHighlightedSearchMatches(filter),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(rowTap)
                        .padding(top = UiDimensions.spaceXs),
                )
            },
        )
        // Example: if expandable and collapsed, the shortened preview is shown. If expandable and
        // expanded, this when shows nothing, because the full text is given as expandedContent
        // instead. If not expandable, the full previewText is shown when it is not blank. A blank
        // previewText shows no preview.
        when {
            !expanded && expandable -> {
                Text(
                    text = item.shortenedPreview.withHighlightedSearchMatches(filter),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(rowTap)
                        .padding(top = UiDimensions.spaceXs),
                )
            }
            // This branch checks !expandable on its own, so a non-expandable row shows its full
            // text even when its id is marked expanded.
            !expandable && item.previewText.isNotBlank() -> {
                Text(
                    text = item.previewText.withHighlightedSearchMatches(filter),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(rowTap)
                        .padding(top = UiDimensions.spaceXs),
                )
            }
        }
    }
}
