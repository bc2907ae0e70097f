/*
 * Compose building blocks for the remarks review dialog: a title header, a module and book-set
 * row, a filter row with a match count, collapsible per-book group headers, an overflow menu and a
 * stable key for list items. None of these composables keep state of their own. Each reads the
 * `RemarksReviewState` and counts passed in and reports user actions as `RemarksReviewUiEvent`
 * values through `onEvent`, so whoever handles those events decides what changes. Several controls
 * switch behaviour or turn off while `state.selectionMode` is true.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.remarks_review_overflow_cd
import androidx.compose.material3.TextButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.remarks_review_exit_selection_cd
import ua.fenvovan.mp.shared.generated.resources.remarks_review_title
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_remarks
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd

/**
 * Stateless menu: the caller owns `expanded`, the icon button asks for true and dismissal asks for
 * false. If the caller ignores `onExpandedChange`, the menu never opens or closes. `content`
 * supplies the menu items in a column scope.
 */
@Composable
internal fun RemarksReviewOverflowMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    iconTint: Color = selectionModeAwareContentColor(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The button and the dropdown share one `Box` so the menu is placed at the button.
    Box {
        SquareIconButton(
            onClick = { onExpandedChange(true) },
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.remarks_review_overflow_cd),
            tint = iconTint,
        )
        InterfaceDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            content = content,
        )
    }
}

/**
 * Header row for one collapsible group, where a short tap and a long press go to separate
 * callbacks through `combinedClickable`.
 */
@Composable
private fun RemarksReviewGroupHeader(
    title: String,
    count: Int,
    expanded: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            )
            .padding(dialogListItemPadding(UiDimensions.spaceMd)),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow shows `expandLess` while the group is open and `expandMore` while it is
        // closed.
        Icon(
            imageVector = if (expanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
            contentDescription = null,
            modifier = Modifier.size(UiDimensions.collapsibleSectionIconSize),
            tint = interfaceStyleColors().foreground,
        )
        // `weight(1f)` gives the title all leftover width, so a long title is cut to one
        // ellipsized line and the count after it stays visible.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = interfaceStyleColors().foreground,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = count.toString(),
            color = interfaceStyleColors().ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Title header of the review dialog; while in selection mode its cancel action leaves selection.
@Composable
internal fun RemarksReviewTitleDialog(
    state: RemarksReviewState,
    onDismiss: () -> Unit,
    onEvent: (RemarksReviewUiEvent) -> Unit,
    filteredCount: Int,
    groups: List<RemarksReviewBookGroup>,
    filteredItems: List<RemarksReviewItem>,
) {
    TaskDialogTitleHeader(
        title = stringResource(Res.string.remarks_review_title),
        onDismiss = if (state.selectionMode) {
            { onEvent(RemarksReviewUiEvent.ExitSelection) }
        } else {
            onDismiss
        },
        closeContentDescription = if (state.selectionMode) {
            stringResource(Res.string.remarks_review_exit_selection_cd)
        } else {
            stringResource(Res.string.dialog_close)
        },
    ) {
        // The header actions get the groups and the filtered items as well as the state, so they
        // work on what the current filter shows.
        RemarksReviewHeaderActions(
            state = state,
            filteredCount = filteredCount,
            onEvent = onEvent,
            groups = groups,
            filteredItems = filteredItems
        )
    }
}

/**
 * Row holding the module picker button and the book-set chip. Both are disabled in selection mode,
 * which keeps the module and book scope fixed while items are being selected.
 */
@Composable
internal fun RemarksReviewModuleRow(
    onEvent: (RemarksReviewUiEvent) -> Unit,
    state: RemarksReviewState,
    profilePrefs: ProfilePrefs,
    currentBibleReference: BibleReference?,
    remarksBookSet: BookSetSelection,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding())
            .padding(bottom = UiDimensions.spaceMd),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            onClick = { onEvent(RemarksReviewUiEvent.OpenModuleSelection) },
            enabled = !state.selectionMode
        ) {
            Text(
                text = state.selectedModuleAbbreviation.ifBlank {
                    stringResource(Res.string.workspace_menu_remarks)
                },
                color = interfaceStyleColors().foreground,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The chip takes the remaining width. `currentBookNumber` is null when there is no current
        // Bible reference.
        BookSetSelectionChip(
            selection = remarksBookSet,
            customBookSets = profilePrefs.bookSets.customBookSets,
            currentBookNumber = currentBibleReference?.bookNumber,
            books = state.bookInfos,
            onOpenSelector = { onEvent(RemarksReviewUiEvent.OpenBookSetSelector) },
            onOpenIndividualBooks = { onEvent(RemarksReviewUiEvent.OpenIndividualBooks) },
            modifier = Modifier.weight(1f),
            enabled = !state.selectionMode
        )
    }
}

/**
 * Wraps the field text in a `FilterTextChanged` event. The field shows `state.filterText`, so
 * typed text only appears once the event handler writes it back into the state.
 */
private fun remarksReviewFilterTextChanged(onEvent: (RemarksReviewUiEvent) -> Unit, text: String) {
    onEvent(RemarksReviewUiEvent.FilterTextChanged(text))
}

/**
 * Fixed width for the count label, so the search field does not resize as the label changes
 * length, for example from "9" to "1234".
 */
private val RemarksReviewFilterCountWidth = 96.dp

/**
 * Upper bound on the search field width, applied after the field's weight.
 */
private val RemarksReviewSearchFieldMaxWidth = 320.dp

@Composable
internal fun RemarksReviewFilter(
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
        // `weight(1f)` followed by `widthIn(max)` lets the field grow with the row up to 320 dp,
        // with any extra space left empty. `autoFocus = false` keeps the field from taking focus
        // when the dialog opens.
        SearchFilterTextField(
            value = state.filterText,
            onValueChange = { remarksReviewFilterTextChanged(onEvent, it) },
            clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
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
                        // With zero matches no click modifier is added, so the label is plain text
                        // and no `CopyReferences` event can be sent.
                        Modifier.clickable { onEvent(RemarksReviewUiEvent.CopyReferences) }
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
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

/**
 * Adapts a book group to the generic header. The count shown is `group.items.size`, so it reflects
 * the items this group holds.
 */
@Composable
internal fun LazyItemScope.RemarksReviewBookHeader(
    group: RemarksReviewBookGroup,
    expanded: Boolean,
    onEvent: (RemarksReviewUiEvent) -> Unit,
) {
    RemarksReviewGroupHeader(
        title = group.bookTitle,
        count = group.items.size,
        expanded = expanded,
        onClick = { onEvent(RemarksReviewUiEvent.ToggleBookExpansion(group.bookNumber)) },
        onLongClick = { onEvent(RemarksReviewUiEvent.ToggleGroupSelection(group.bookNumber)) },
    )
}

/**
 * Key for lazy list items, taken from `referenceKey`. Lazy lists require keys to be unique, so two
 * items with the same reference key in one list would fail. A stable key also lets item state
 * follow the item when the list is filtered or reordered.
 */
internal fun remarksReviewItemKey(item: RemarksReviewItem): Any = item.referenceKey
