/*
 * Renders a dialog for choosing which commentary modules go into Bible text, as an ordered list of
 * rows, with a header holding a switch and a text field for collapsing multiple links. All data
 * comes from CommentariesInBibleTextState, and every user action goes back out as a
 * CommentariesInBibleTextUiEvent through onEvent. The only state these composables keep is the
 * lazy list's scroll state and the reorder controller. The screen reports the localized default
 * collapsed-link text to the event handler, and the header uses that same default to fill a blank
 * value and to decide whether a clear button shows. Each row is laid out by CommentaryRowItem,
 * while CommentariesInBibleTextListItem builds a row body from a drag handle, a module combo box,
 * a delete button and a book-set chip.
 */
package ua.fenvovan.mp.feature.commentary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DragHandle
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.InterfaceComboBox
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.rememberDelayedVisibility
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_add_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_collapse_multiple_links
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_collapsed_link_clear_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_collapsed_link_default
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_collapsed_link_label
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_delete_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_drag_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_empty
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_module_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_modules_title
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.interface_combo_module_label

/**
 * Dialog entry point; the header always shows, while the body switches between a progress bar, an
 * empty-list message and the reorderable list depending on state.loading and state.items.
 */
@Composable
fun CommentariesInBibleTextScreen(
    hostSize: IntSize,
    state: CommentariesInBibleTextState,
    profilePrefs: ProfilePrefs,
    onEvent: (CommentariesInBibleTextUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // The progress bar shows only when this flag is true, and the flag is derived from
    // state.loading rather than read from it directly.
    val loadingVisible = rememberDelayedVisibility(active = state.loading)
    val listState = rememberLazyListState()
    // One reorder controller is shared by every row and is also read below to turn off user
    // scrolling while a row is being dragged.
    val reorderController = rememberVerticalReorderListState()
    val density = LocalDensity.current
    // Pixel values are passed to each row for reorder geometry; the spacing matches the dp gap
    // given to Arrangement.spacedBy below, so if spaceSm were 8dp at density 2.5 this would be
    // 20px.
    val itemSpacingPx = with(density) { UiDimensions.spaceSm.toPx() }
    // Used as a row height when no measured height is available, taken from the minimum touch
    // target size.
    val fallbackRowHeightPx = with(density) { UiDimensions.minimumTouchTargetSize.toPx() }
    val defaultCollapsedLinkText = stringResource(Res.string.commentaries_in_bible_text_collapsed_link_default)
    // Keyed on the resolved string, so the event fires on first composition and again only if the
    // localized text changes, which keeps the state's notion of the default in sync with the UI
    // language.
    LaunchedEffect(defaultCollapsedLinkText) {
        onEvent(
            CommentariesInBibleTextUiEvent.DefaultCollapsedLinkTextChanged(defaultCollapsedLinkText),
        )
    }

    // Dismissal can come from the scaffold itself or from the header's close button, and both send
    // the same Dismiss event.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(CommentariesInBibleTextUiEvent.Dismiss) },
        contentPadding = dialogListBodyPadding(),
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.commentaries_in_bible_text_modules_title),
                onDismiss = { onEvent(CommentariesInBibleTextUiEvent.Dismiss) },
                closeContentDescription = stringResource(Res.string.dialog_close),
                actions = {
                    SquareIconButton(
                        onClick = { onEvent(CommentariesInBibleTextUiEvent.AddItem) },
                        imageVector = FenvoVanIcons.add,
                        contentDescription = stringResource(Res.string.commentaries_in_bible_text_add_cd),
                        enabled = state.canAdd,
                        tint = colors.foreground,
                    )
                },
            )
            CollapseMultipleLinksHeader(
                state = state,
                defaultCollapsedLinkText = defaultCollapsedLinkText,
                onEvent = onEvent,
            )
        },
    ) {
        // Branch order matters: a load with no items yet shows progress, a load that already has
        // items keeps the list on screen, and only a finished load with no items shows the empty
        // message.
        when {
            // While loadingVisible is false this branch draws nothing at all.
            state.loading && state.items.isEmpty() -> if (loadingVisible) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding()),
                )
            }
            // Reached only when loading is false and there are no items.
            state.items.isEmpty() -> EmptyListMessage(
                text = stringResource(Res.string.commentaries_in_bible_text_empty),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding()),
            )
            else -> Box(modifier = Modifier.fillMaxSize()) {
                // User scrolling is turned off during a reorder drag, so the drag gesture is not
                // also taken as a list scroll.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    userScrollEnabled = !reorderController.isReorderDragging(),
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
                ) {
                    // Keys come from item.id, so a row's composition stays tied to its item when
                    // the order changes; each row also gets the whole list and its index, which
                    // together with the shared pixel values feed the reorder controller.
                    itemsIndexed(
                        items = state.items,
                        key = { _, item -> item.id },
                    ) { index, item ->
                        CommentaryRowItem(
                            scope = this,
                            items = state.items,
                            index = index,
                            state = state,
                            profilePrefs = profilePrefs,
                            reorderListState = reorderController,
                            fallbackRowHeightPx = fallbackRowHeightPx,
                            spacingPx = itemSpacingPx,
                            listState = listState,
                            onEvent = onEvent,
                        )
                    }
                }
                // The scroll bar is drawn in the same Box over the list and follows the same
                // listState.
                LazyListScrollBar(
                    state = listState,
                )
            }
        }
    }
}

/**
 * Header below the title: a switch turns link collapsing on or off, and an outlined field edits
 * the collapsed-link text, which is enabled only while the switch is on.
 */
@Composable
private fun CollapseMultipleLinksHeader(
    state: CommentariesInBibleTextState,
    defaultCollapsedLinkText: String,
    onEvent: (CommentariesInBibleTextUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // A blank stored or displayed text falls back to the localized default, so the field does not
    // show empty just because nothing was customized.
    val displayedCollapsedLinkText = state.displayedCollapsedLinkText()
        .ifBlank { defaultCollapsedLinkText }
    // The clear button appears only for custom text while collapsing is on; with a default of
    // "refs", typing "see" shows it, and typing "refs" again hides it.
    val showCollapsedLinkClear = state.collapseMultipleLinks &&
        displayedCollapsedLinkText.isNotEmpty() &&
        displayedCollapsedLinkText != defaultCollapsedLinkText
    // The field height is computed from the search text style and the compact padding, and it is
    // later used to size the trailing button so it is square and matches the field.
    val compactFieldHeight = rememberCompactSearchFieldHeight(
        textStyle = rememberInterfaceSearchTextStyle(),
        contentPadding = UiDimensions.compactOutlinedFieldContentPadding,
    )
    // Horizontal padding lines the header up with the dialog body, and the extra bottom space
    // separates it from the list.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dialogHorizontalPadding())
            .padding(bottom = UiDimensions.spaceXl),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        SettingsSwitchRow(
            checked = state.collapseMultipleLinks,
            label = stringResource(Res.string.commentaries_in_bible_text_collapse_multiple_links),
            onCheckedChange = { checked ->
                onEvent(CommentariesInBibleTextUiEvent.CollapseMultipleLinksChanged(checked))
            },
            textStyle = MaterialTheme.typography.bodyMedium,
        )
        // The field is indented by the switch-label inset and capped at 180dp wide; when
        // collapsing is off and the displayed text is empty, the default text is shown instead.
        InterfaceOutlinedTextField(
            value = if (state.collapseMultipleLinks || displayedCollapsedLinkText.isNotEmpty()) {
                displayedCollapsedLinkText
            } else {
                defaultCollapsedLinkText
            },
            onValueChange = { value ->
                onEvent(CommentariesInBibleTextUiEvent.CollapsedLinkTextChanged(value))
            },
            label = { Text(stringResource(Res.string.commentaries_in_bible_text_collapsed_link_label)) },
            trailingIcon = if (showCollapsedLinkClear) {
                {
                    // The box is the same size as the compact field height, so the icon sits
                    // centered in a square slot the height of the field.
                    Box(
                        modifier = Modifier.size(compactFieldHeight),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The button sends a reset event instead of writing an empty value, and it
                        // cannot take focus, so keyboard focus moves past it and stays on the text
                        // field.
                        SquareIconButton(
                            onClick = {
                                onEvent(CommentariesInBibleTextUiEvent.ResetCollapsedLinkText)
                            },
                            imageVector = FenvoVanIcons.clearField,
                            contentDescription = stringResource(
                                Res.string.commentaries_in_bible_text_collapsed_link_clear_cd,
                            ),
                            modifier = Modifier.focusProperties { canFocus = false },
                            tint = colors.ancillaryText,
                            iconSize = UiDimensions.fieldClearIconSize,
                            buttonSize = compactFieldHeight,
                        )
                    }
                }
            } else {
                // A null trailing icon leaves the field without a trailing slot.
                null
            },
            modifier = Modifier
                .padding(start = UiDimensions.settingsBinaryControlLabelInset)
                .widthIn(max = CommentariesInBibleTextCollapsedLinkFieldMaxWidth)
                .fillMaxWidth(),
            enabled = state.collapseMultipleLinks,
        )
    }
}

/**
 * Builds one row's content: the top line has a drag handle, the module combo box and a delete
 * button, and below it a chip shows the row's book set.
 */
@Composable
internal fun CommentariesInBibleTextListItem(
    row: CommentariesInBibleTextRow,
    modules: List<InstalledModule>,
    profilePrefs: ProfilePrefs,
    currentBookNumber: Int?,
    books: List<BookSetBookInfo>,
    modifier: Modifier = Modifier,
    dragHandleModifier: Modifier = Modifier,
    onEvent: (CommentariesInBibleTextUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Exact abbreviation match; if the row's module is not in the installed list this is null and
    // the description shown is empty.
    val selectedModule = modules.firstOrNull { it.abbreviation == row.entry.moduleAbbreviation }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            verticalAlignment = Alignment.Top,
        ) {
            // Top padding pushes the handle and the delete button down past the combo box's
            // floating label, so all three line up.
            val labelClearanceModifier = Modifier
                .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance)
            Box(
                modifier = labelClearanceModifier,
                contentAlignment = Alignment.TopStart,
            ) {
                // The caller supplies dragHandleModifier, so the drag gesture is attached only to
                // this handle and not to the whole row.
                DragHandle(
                    contentDescription = stringResource(Res.string.commentaries_in_bible_text_drag_cd),
                    modifier = dragHandleModifier,
                )
            }
            // Weight 1 lets the combo box take all the width the handle and the delete button
            // leave free.
            CommentaryModuleDropdown(
                selectedAbbreviation = row.entry.moduleAbbreviation,
                selectedDescription = selectedModule?.description.orEmpty(),
                modules = modules,
                onModuleSelected = { abbreviation ->
                    onEvent(
                        CommentariesInBibleTextUiEvent.ModuleSelected(
                            itemId = row.id,
                            abbreviation = abbreviation,
                        ),
                    )
                },
                modifier = Modifier.weight(1f),
            )
            // Deletion is by row id, not by index, so it still targets the right row after a
            // reorder.
            SquareIconButton(
                onClick = { onEvent(CommentariesInBibleTextUiEvent.DeleteItem(row.id)) },
                imageVector = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.commentaries_in_bible_text_delete_cd),
                modifier = Modifier
                    .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance),
                tint = colors.ancillaryText,
                iconSize = UiDimensions.fieldClearIconSize,
            )
        }
        // Both callbacks open the same book-set flow for this row and differ only in the start
        // point: the selector or the individual-book picker.
        BookSetSelectionChip(
            selection = row.entry.bookSet,
            customBookSets = profilePrefs.bookSets.customBookSets,
            currentBookNumber = currentBookNumber,
            books = books,
            onOpenSelector = {
                onEvent(
                    CommentariesInBibleTextUiEvent.OpenBookSetFlow(
                        itemId = row.id,
                        start = BookSetSelectionFlowStart.SELECTOR,
                    ),
                )
            },
            onOpenIndividualBooks = {
                onEvent(
                    CommentariesInBibleTextUiEvent.OpenBookSetFlow(
                        itemId = row.id,
                        start = BookSetSelectionFlowStart.INDIVIDUAL,
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Combo box of installed modules showing each module's abbreviation and description; it reports a
 * new abbreviation only when the choice actually changes.
 */
@Composable
private fun CommentaryModuleDropdown(
    selectedAbbreviation: String,
    selectedDescription: String,
    modules: List<InstalledModule>,
    onModuleSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    val moduleContentDescription = stringResource(Res.string.commentaries_in_bible_text_module_cd)
    // Null when the abbreviation matches no installed module, so no option is marked as selected.
    val selectedModule = modules.firstOrNull { it.abbreviation == selectedAbbreviation }
    // A blank abbreviation is shown as an em dash placeholder rather than as empty text.
    val selectedOptionText = selectedAbbreviation.ifBlank { "—" }
    // Options can be searched by both abbreviation and description; the menu is kept between 240
    // and 360dp wide and no taller than 320dp.
    InterfaceComboBox(
        modifier = modifier,
        selectedText = selectedOptionText,
        options = modules,
        selectedOption = selectedModule,
        optionLabel = { module -> module.abbreviation },
        onOptionSelected = { module ->
            if (module.abbreviation != selectedAbbreviation) {
                // Choosing the module that is already selected sends no event.
                onModuleSelected(module.abbreviation)
            }
        },
        label = AnnotatedString(stringResource(Res.string.interface_combo_module_label)),
        contentDescription = moduleContentDescription,
        selectedContent = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg),
            ) {
                // The abbreviation stays on one line between 40 and 96dp wide, so short and long
                // abbreviations leave the description starting at a similar place.
                Text(
                    text = selectedOptionText,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = colors.foreground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(min = 40.dp, max = 96.dp),
                )
                // The description of the selected module may wrap to two lines before it is
                // ellipsized.
                Text(
                    text = selectedDescription,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.ancillaryText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        optionContent = { module, _ ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Option rows use the same 40–96dp abbreviation column as the selected view, with
                // a semi-bold weight instead of bold.
                Text(
                    text = module.abbreviation,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.foreground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(end = UiDimensions.spaceLg)
                        .widthIn(min = 40.dp, max = 96.dp),
                )
                Text(
                    text = module.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.ancillaryText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        menuModifier = Modifier
            .widthIn(min = 240.dp, max = 360.dp)
            .heightIn(max = CommentariesInBibleTextModuleDropdownMaxHeight),
        optionSearchFields = { module -> listOf(module.abbreviation, module.description) },
    )
}

private const val CommentariesInBibleTextReorderGroupId = "commentaries_in_bible_text"
/**
 * Height cap for the module dropdown menu.
 */
private val CommentariesInBibleTextModuleDropdownMaxHeight = 320.dp
/**
 * Width cap for the collapsed-link text field in the header.
 */
private val CommentariesInBibleTextCollapsedLinkFieldMaxWidth = 180.dp
