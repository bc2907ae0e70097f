/*
 * Shows a dialog of commentary entries for one Bible verse. Everything it draws comes from a
 * CommentaryForVerseState, and user actions go back as CommentaryForVerseUiEvent through onEvent.
 * Dismissal goes to onDismiss, and only the explanation alert is tracked locally.
 * CommentaryForVerseScreen builds the header: a title with the verse position, a modules button,
 * an overflow menu, the source verse, the tap action bar, and the filter field with its count. It
 * then picks a progress block, an empty message or a lazy list for the body. Each list row is
 * drawn by CommentaryForVerseItemRow, which works out selection, expansion and link annotations by
 * row index from the same state.
 */
package ua.fenvovan.mp.feature.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_collapse_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_expand_cd
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import ua.fenvovan.mp.common.text.htmlToHyperlinkPlainSegments
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.rememberDelayedVisibility
import ua.fenvovan.mp.common.ui.control.withHighlightedSearchMatches
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.common.ui.style.toComposeTextStyle
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsItemLongPress
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsTapActionBar
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListBodyTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_bible_text_links_modules_explanation
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_empty
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_filter_empty
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_from_bible_text_links
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_modules_cd
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_progress
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_show_descriptions
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.ok

/**
 * The header has a title, module and overflow actions, an optional line naming the Bible text link
 * modules, the source verse, and then the tap bar and filter row. The overflow menu's single
 * action is matched by the string id "show_descriptions" in onActionClick, so both literals must
 * stay the same; any other id is ignored. hostSize feeds both the scaffold and the height cap on
 * the source verse.
 */
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
fun CommentaryForVerseScreen(
    hostSize: IntSize,
    state: CommentaryForVerseState,
    contentScalePercentage: Int,
    onEvent: (CommentaryForVerseUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val request = state.request
    // showProgress is derived from state.loading and only decides whether the progress block is
    // drawn. The body branch itself is chosen by state.loading directly, so while showProgress is
    // false during a first load the body stays blank.
    val showProgress = rememberDelayedVisibility(state.loading)

    val density = LocalDensity.current
    // Kept in local Compose state rather than in CommentaryForVerseState. The modules button sets
    // it when Bible text link modules are in use, and both the confirm button and the dismiss
    // request of the alert at the end clear it.
    var showBibleTextLinkModulesExplanation by remember { mutableStateOf(false) }
    // The source verse uses the Bible verse list appearance of the request's module and book, so
    // it looks like the verse in the reading list. With a null request the appearance is asked for
    // with no module and a null book.
    val sourceVerseBodyTextStyle = rememberBibleVerseListBodyTextStyle(
        appearance = rememberBibleVerseListAppearance(
            request?.bibleModuleAbbreviation.orEmpty(),
            request?.reference?.bookNumber,
        ),
        color = colors.foreground,
    )
    // Commentary bodies use their own style, built by rememberCommentaryContentTextStyle and
    // scaled by contentScalePercentage. The source verse above uses the verse list style instead.
    val commentaryTextStyle = rememberCommentaryContentTextStyle(
        color = colors.foreground,
        contentScalePercentage = contentScalePercentage,
    )
    // This is the height of a compact search field in the interface search text style. The count
    // box next to the filter field takes this height so its label centres against the field.
    val filterFieldHeight = rememberCompactSearchFieldHeight(
        rememberInterfaceSearchTextStyle(),
        UiDimensions.compactOutlinedFieldContentPadding,
    )

    // The source verse box is capped at SourceVerseMaxHeightFraction of the host height, converted
    // from pixels to dp. For example, a 2000 px host at density 2.5 gives 500 px, which is 200 dp.
    // coerceAtLeast keeps the cap from going below zero.
    val sourceVerseMaxHeight = with(density) {
        (hostSize.height * SourceVerseMaxHeightFraction).toDp()
    }.coerceAtLeast(0.dp)
    // With no request the title shows "…". Otherwise it shows book, chapter and verse: the book
    // abbreviation from state, or the raw book number when that is blank, and verse 1 when
    // verseNumber is null. For example, book number 470, chapter 3, a null verse and a blank
    // abbreviation give "470 3:1".
    val titlePosition = if (request == null) {
        "…"
    } else {
        val verseNumber = request.reference.verseNumber ?: 1
        val book = state.bookAbbreviation.ifBlank { request.reference.bookNumber.toString() }
        "$book ${request.reference.chapterNumber}:$verseNumber"
    }
    val title = stringResource(Res.string.commentaries_for_verse_title, titlePosition)
    // The filter counts as active only when the debounced text parses to a non-blank SearchQuery.
    // Text made only of whitespace keeps the unfiltered count label and the plain empty message.
    // Because debouncedFilterText is used, these follow the debounced value rather than each
    // keystroke.
    val filterActive = !SearchQuery.parse(state.debouncedFilterText).blank
    val totalCount = state.allItems.size
    val filteredCount = state.items.size
    // The label is formatted from four numbers: the filtered count, the total count, whether a
    // filter is active, and the number of selected rows. It is shown unwrapped in the fixed-width
    // box beside the filter field.
    val countLabel = formatCommentaryForVerseCount(
        filteredCount,
        totalCount,
        filterActive,
        state.selectedIndexes.size,
    )
    // Blank abbreviations are dropped before joining, so the header line and the explanation never
    // show empty entries. For example, ["A", " ", "B"] gives "A, B". If nothing is left, the label
    // is empty and the header line at the top of the column is skipped.
    val bibleTextLinkModulesList = request?.moduleAbbreviationsOverride.orEmpty()
        .filter(String::isNotBlank)
    val bibleTextLinkModulesLabel = bibleTextLinkModulesList.joinToString(", ")

    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        contentPadding = dialogListBodyPadding(),
        header = {
            TaskDialogTitleHeader(
                title = title,
                onDismiss = onDismiss,
                actions = {
                    SquareIconButton(
                        onClick = {
                            // Bible text link modules can't be picked, so their origin is explained instead
                            if (state.usesBibleTextLinkModules()) {
                                showBibleTextLinkModulesExplanation = true
                            } else {
                                // When the modules come from the module set, the normal picker is
                                // requested through onEvent; the screen does not open it itself.
                                onEvent(CommentaryForVerseUiEvent.OpenModulesPicker)
                            }
                        },
                        imageVector = if (state.preferences.selectionFromModuleSet && !state.usesBibleTextLinkModules()) {
                            // The check-list icon appears only when selectionFromModuleSet is on
                            // and Bible text link modules are not in use. Otherwise the plain list
                            // icon is shown, even if selectionFromModuleSet is true.
                            FenvoVanIcons.playlistAddCheck
                        } else {
                            FenvoVanIcons.formatListBulleted
                        },
                        contentDescription = stringResource(Res.string.commentaries_for_verse_modules_cd),
                        tint = colors.foreground,
                    )
                    DialogActionsOverflowMenu(
                        actions = listOf(
                            DialogOverflowAction(
                                id = "show_descriptions",
                                label = Res.string.commentaries_for_verse_show_descriptions,
                            ),
                        ),
                        onActionClick = { id ->
                            when (id) {
                                "show_descriptions" -> onEvent(CommentaryForVerseUiEvent.ToggleShowModuleDescriptions)
                            }
                        },
                    )
                },
            )
            Column(Modifier.fillMaxWidth()) {
                // This line is shown only while Bible text link modules are in use and at least
                // one non-blank abbreviation remains after filtering.
                if (state.usesBibleTextLinkModules() && bibleTextLinkModulesLabel.isNotEmpty()) {
                    Text(
                        text = stringResource(
                            Res.string.commentaries_for_verse_from_bible_text_links,
                            bibleTextLinkModulesLabel,
                        ),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = dialogHorizontalPadding())
                            .padding(bottom = UiDimensions.spaceDense),
                    )
                }
                // The source verse is skipped when it is blank. Its box is limited to
                // sourceVerseMaxHeight and scrolls on its own, so a long verse cannot push the
                // list off screen. clickable comes before verticalScroll and the paddings, so a
                // tap anywhere in the capped box, padding included, sends SourceVerseClick.
                if (state.sourceVerseText.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = sourceVerseMaxHeight)
                            .clickable { onEvent(CommentaryForVerseUiEvent.SourceVerseClick) }
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = dialogHorizontalPadding())
                            .padding(bottom = UiDimensions.spaceDense),
                    ) {
                        // Matches of the debounced filter text are highlighted in the verse too,
                        // not only in the commentary rows.
                        Text(
                            text = state.sourceVerseText.withHighlightedSearchMatches(
                                state.debouncedFilterText,
                            ),
                            color = colors.foreground,
                            style = sourceVerseBodyTextStyle,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // The tap action bar and the filter row below use the same condition. They are
                // hidden only while a load is running and no items have arrived yet. Once any item
                // exists they stay visible even if loading continues. The item long press is set
                // to SELECT_AND_COPY.
                if (!state.loading || state.allItems.isNotEmpty()) {
                    FoundItemsTapActionBar(
                        state.copyingOnClick,
                        state.selectedIndexes.size,
                        { onEvent(CommentaryForVerseUiEvent.CopyingOnClickChanged(it)) },
                        { onEvent(CommentaryForVerseUiEvent.CopyCheckboxLongClick) },
                        { onEvent(CommentaryForVerseUiEvent.ShareSelected) },
                        { onEvent(CommentaryForVerseUiEvent.ShareSelected) },
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = dialogHorizontalPadding())
                            .padding(bottom = UiDimensions.spaceXs),
                        PaddingValues(0.dp),
                        false,
                        0.dp,
                        FoundItemsItemLongPress.SELECT_AND_COPY,
                    )
                }
            }
            if (!state.loading || state.allItems.isNotEmpty()) {
                // In the filter row, the field takes the remaining width up to
                // CommentarySearchFieldMaxWidth. The count sits in a fixed
                // CommentaryFilterCountWidth box at the end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding())
                        .padding(bottom = UiDimensions.spaceXs),
                    horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The field shows the raw filterText as it is typed, while highlighting and
                    // filterActive read debouncedFilterText. Each edit is sent as
                    // FilterTextChanged, so the field's value always comes back from state.
                    SearchFilterTextField(
                        value = state.filterText,
                        onValueChange = { onEvent(CommentaryForVerseUiEvent.FilterTextChanged(it)) },
                        clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(max = CommentarySearchFieldMaxWidth),
                        autoFocus = false,
                    )
                    // The box is pushed down by outlinedFieldFloatingLabelClearance and given the
                    // field's height. That way the right-aligned count centres against the field's
                    // input area rather than the row as a whole.
                    Box(
                        modifier = Modifier
                            .width(CommentaryFilterCountWidth)
                            .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance)
                            .height(filterFieldHeight),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // The label is kept to one unwrapped line, so a long count cannot make the
                        // row taller inside the 50 dp box.
                        Text(
                            text = countLabel,
                            color = colors.foreground,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.End,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
            }
        },
    ) {
        // The branch order matters. The first-load case is tested before emptiness, so a load
        // still in progress with no items shows progress, or nothing, instead of the empty
        // message. Once loading ends or items exist, an empty filtered list gets a message and
        // anything else gets the list.
        when {
            state.loading && state.allItems.isEmpty() -> {
                if (showProgress) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(horizontal = dialogHorizontalPadding()),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // The progress caption and bar are centred vertically in the full body
                        // area.
                        Text(
                            text = stringResource(Res.string.commentaries_for_verse_progress),
                            color = colors.foreground,
                        )
                        // The progress value is clamped to 0..1, so any value state reports stays
                        // in the bar's range. For example, 1.3 is drawn as full. The lambda form
                        // reads the value when the indicator draws.
                        LinearProgressIndicator(
                            progress = { state.progress.coerceIn(0f, 1f) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = UiDimensions.spaceDense),
                        )
                    }
                }
            }
            state.items.isEmpty() -> {
                // The message tells a filter that hides every row apart from a verse with no
                // commentaries at all, using the same filterActive as the count label.
                EmptyListMessage(
                    text = stringResource(
                        if (filterActive) {
                            Res.string.commentaries_for_verse_filter_empty
                        } else {
                            Res.string.commentaries_for_verse_empty
                        },
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding()),
                )
            }
            else -> {
                // The list state is remembered inside this branch, so the LazyColumn and the
                // scroll bar share it. If the body switches to another branch, for example when
                // the filter empties the list, the state is dropped and the list starts again from
                // the top.
                val lazyListState = rememberLazyListState()
                Box(Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = UiDimensions.spaceMd),
                        state = lazyListState,
                    ) {
                        // Rows are keyed by module abbreviation, so abbreviations must be unique
                        // within state.items; LazyColumn rejects duplicate keys. The index passed
                        // on is the position in the filtered state.items, which is what selection
                        // and expansion refer to.
                        itemsIndexed(state.items, key = { _, item -> item.moduleAbbreviation }) { index, item ->
                            CommentaryForVerseItemRow(
                                index = index,
                                item = item,
                                state = state,
                                colors = colors,
                                onEvent = onEvent,
                                commentaryTextStyle = commentaryTextStyle,
                            )
                        }
                    }
                    // The scroll bar is drawn over the list in the same Box and reads the shared
                    // lazyListState.
                    LazyListScrollBar(state = lazyListState)
                }
            }
        }
    }

    // The alert is composed after and outside the scaffold, so it appears on top of the dialog. It
    // shows the same joined module list as the header line.
    if (showBibleTextLinkModulesExplanation) {
        AppAlertDialog(
            onDismissRequest = { showBibleTextLinkModulesExplanation = false },
            confirmButton = {
                SecondaryActionButton(
                    onClick = { showBibleTextLinkModulesExplanation = false },
                    text = {
                        Text(stringResource(Res.string.ok))
                    },
                )
            },
            title = {
                Text(stringResource(Res.string.commentaries_for_verse_modules_cd))
            },
            text = {
                Text(
                    text = stringResource(
                        Res.string.commentaries_for_verse_bible_text_links_modules_explanation,
                        bibleTextLinkModulesLabel,
                    ),
                    color = colors.foreground,
                )
            },
        )
    }

}

/**
 * Starts from the study body style resolved against the interface appearance. It multiplies the dp
 * text size by the workspace content-scale multiplier, converts the result with the current
 * density and sets the line height from the study settings. For example, a 16 dp body with a
 * multiplier of 1.25 becomes 20 dp.
 */
@Composable
private fun rememberCommentaryContentTextStyle(
    color: Color,
    contentScalePercentage: Int,
): TextStyle {
    val appearanceStyle = LocalAppearanceStyle.current
    val density = LocalDensity.current
    val contentScaleMultiplier = WorkspaceContentScale.multiplier(contentScalePercentage)
    // The keys cover every input the block reads, including density and font scale. A change in
    // any of them rebuilds the style; leaving a key out would keep an out-of-date style.
    return remember(
        appearanceStyle.study,
        appearanceStyle.interfaceAppearance,
        color,
        contentScaleMultiplier,
        density.density,
        density.fontScale,
    ) {
        val bodyStyle = appearanceStyle.study.resolvedBodyTextStyle(appearanceStyle.interfaceAppearance)
        val scaledBodyStyle = bodyStyle.copy(
            textSizeDp = bodyStyle.textSizeDp * contentScaleMultiplier,
        )
        // The line height is set afterwards in em, so it grows with the already scaled font size
        // instead of staying a fixed size.
        scaledBodyStyle.toComposeTextStyle(color, density).copy(
            lineHeight = appearanceStyle.study.lineHeightEm().em,
        )
    }
}

/**
 * This fixed width keeps the filter field from shifting as the count label changes length.
 */
private val CommentaryFilterCountWidth = 50.dp
private val CommentarySearchFieldMaxWidth = 200.dp

/**
 * The source verse may take at most a quarter of the host height before it scrolls.
 */
private const val SourceVerseMaxHeightFraction = 0.25f

/**
 * Both expand buttons use this size, and it is also the trailing padding that keeps the header row
 * clear of the overlaid collapse button.
 */
internal val ArticleExpandButtonSize = 25.dp
internal val ArticleExpandIconSize = 18.dp

/**
 * One commentary row. The indexes in state.selectedIndexes and state.expandedIndexes are positions
 * in state.items; rows respond to taps only while copyingOnClick is set.
 */
@Composable
private fun CommentaryForVerseItemRow(
    index: Int,
    item: CommentaryForVerseItem,
    state: CommentaryForVerseState,
    colors: InterfaceStyleColors,
    onEvent: (CommentaryForVerseUiEvent) -> Unit,
    commentaryTextStyle: TextStyle,
) {
    // Selection mode is on whenever copyingOnClick is non-null. While it is off, no row is drawn
    // as selected, whatever selectedIndexes holds.
    val isSelectionActive = state.copyingOnClick != null
    val isSelected = isSelectionActive && state.selectedIndexes.contains(index)
    // Expansion does not depend on selection mode; a row can be expanded whether or not it is
    // selectable.
    val isExpanded = index in state.expandedIndexes
    val canShowExpandIcon = item.isExpandable
    val primaryTextColor = if (isSelected) colors.selectionForeground else colors.foreground
    // On a selected row the description keeps the selection foreground at alpha 0.82, so it stays
    // dimmer than the abbreviation on the selection background.
    val secondaryTextColor = if (isSelected) colors.selectionForeground.copy(alpha = 0.82f) else colors.ancillaryText
    // One lambda serves both the inline expand button and the overlaid collapse button, so both
    // send the same ToggleItemExpanded.
    val toggleExpanded = { onEvent(CommentaryForVerseUiEvent.ToggleItemExpanded(index = index)) }
    Box(modifier = Modifier.fillMaxWidth()) {
        // The background and click handling come before the paddings, so the selection highlight
        // and the tap area cover the whole row, padding included.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isSelected) Modifier.background(colors.selectionBackground) else Modifier)
                .then(
                    if (isSelectionActive) {
                        // A long press always sends selectionAction = true. A plain tap passes
                        // state.copyingOnClick, which is non-null in this branch, so what a tap
                        // does follows the mode chosen in the tap action bar.
                        Modifier.combinedClickable(
                            onLongClick = { onEvent(CommentaryForVerseUiEvent.ItemAction(index = index, selectionAction = true)) },
                            onClick = { onEvent(CommentaryForVerseUiEvent.ItemAction(index = index, selectionAction = state.copyingOnClick)) },
                        )
                    } else {
                        // Outside selection mode the row itself has no click handler; only its
                        // links and expand buttons respond.
                        Modifier
                    },
                )
                .padding(horizontal = dialogHorizontalPadding())
                .padding(top = UiDimensions.spaceMd),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Leaves room for the collapse button drawn over the top end of an expanded item.
            val expandButtonTrailingPadding = if (isExpanded && canShowExpandIcon) ArticleExpandButtonSize else 0.dp
            Row(
                modifier = Modifier.fillMaxWidth().padding(end = expandButtonTrailingPadding),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The module abbreviation is always shown; the description next to it is optional.
                Text(text = item.moduleAbbreviation, color = primaryTextColor, fontWeight = FontWeight.SemiBold)
                // The description appears only when turned on through the overflow menu and not
                // blank. weight(1f) gives it the width left after the abbreviation, and it is cut
                // with an ellipsis after two lines.
                if (state.showModuleDescriptions && item.moduleDescription.isNotBlank()) {
                    Text(
                        modifier = Modifier.weight(1f),
                        text = item.moduleDescription,
                        color = secondaryTextColor,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The applicability reference is skipped when blank. It is one bold line, ellipsized,
            // with filter matches highlighted.
            if (item.applicabilityReference.isNotBlank()) {
                Text(
                    text = item.applicabilityReference.withHighlightedSearchMatches(state.debouncedFilterText),
                    modifier = Modifier.padding(top = UiDimensions.spaceXs),
                    color = primaryTextColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Collapsed rows show the preview, expanded rows the full text. The article's links stay
            // clickable on their text and go to HyperlinkClicked.
            val shownText = (if (isExpanded) item.fullPlainText else item.previewText).withHighlightedSearchMatches(state.debouncedFilterText)
            // Links are parsed from bodyHtml only when the body changes. Segments with a null or
            // blank href, or with blank text, are dropped.
            val links = remember(item.bodyHtml) { item.bodyHtml.htmlToHyperlinkPlainSegments().filter { !it.href.isNullOrBlank() && it.text.isNotBlank() } }
            Text(
                text = buildAnnotatedString {
                    append(shownText)
                    links.forEach { link ->
                        val start = shownText.text.indexOf(link.text.trim()).takeIf { it >= 0 } ?: return@forEach
                        val style = TextLinkStyles(SpanStyle(color = colors.hyperlink, textDecoration = TextDecoration.Underline))
                        // A click sends HyperlinkClicked with the link's href. orEmpty only
                        // satisfies the nullable type, since blank hrefs were already filtered
                        // out.
                        addLink(LinkAnnotation.Clickable(link.href.orEmpty(), style) { onEvent(CommentaryForVerseUiEvent.HyperlinkClicked(link.href.orEmpty())) }, start, start + link.text.trim().length)
                    }
                },
                modifier = Modifier.padding(top = UiDimensions.spaceXs),
                color = primaryTextColor,
                style = commentaryTextStyle,
            )
            // The inline toggle sits at the bottom end of every expandable row and switches
            // between expand and collapse icons. It stays even when the row is expanded.
            if (canShowExpandIcon) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    SquareIconButton(
                        onClick = toggleExpanded,
                        imageVector = if (isExpanded) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
                        contentDescription = stringResource(
                            if (isExpanded) Res.string.commentaries_for_verse_collapse_cd else Res.string.commentaries_for_verse_expand_cd,
                        ),
                        tint = primaryTextColor,
                        iconSize = ArticleExpandIconSize,
                        buttonSize = ArticleExpandButtonSize,
                        modifier = Modifier.align(Alignment.CenterEnd),
                    )
                }
            }
        }
        // An expanded row also gets a collapse button over its top end. It uses the column's top
        // and end padding, so it lines up with the header row, whose trailing padding leaves room
        // for it. The row can then be collapsed without reaching the bottom toggle.
        if (isExpanded && canShowExpandIcon) {
            SquareIconButton(
                onClick = toggleExpanded,
                imageVector = FenvoVanIcons.expandLess,
                contentDescription = stringResource(Res.string.commentaries_for_verse_collapse_cd),
                tint = primaryTextColor,
                iconSize = ArticleExpandIconSize,
                buttonSize = ArticleExpandButtonSize,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = UiDimensions.spaceMd)
                    .padding(end = dialogHorizontalPadding()),
            )
        }
    }
}
