/*
 * Renders the Strong-number usage dialog in Compose. It only reads StrongNumberUsageState and
 * reports every user action as a StrongNumberUsageUiEvent through onEvent. StrongNumberUsageScreen
 * wraps everything in a TaskDialogScaffold: the header holds the title and an options menu, and
 * StrongNumberUsageContent lays out the body as an optional HTML summary pane, a toolbar row, then
 * a lazy list of verse rows. The options and history dropdowns keep their open flag in a
 * remembered MutableState, which each item clears before sending its event. The lexicon module
 * menu instead takes its open flag from state and closes through an event.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_option_edit_mode
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_option_word_occurrence_defined_strongs
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_option_word_occurrence_visible_modules
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_options_cd
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextStyles
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListBodyTextStyle
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListPositionTextStyle
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_navigate_back
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_navigate_forward
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_show_history
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.platform.LocalDensity
import ua.fenvovan.mp.common.ui.control.rememberModuleAbbreviationColumnWidth
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.shared.generated.resources.download_more_word_placeholder
import ua.fenvovan.mp.shared.generated.resources.item_clear_all_links
import ua.fenvovan.mp.shared.generated.resources.item_clear_lexicon_history
import ua.fenvovan.mp.shared.generated.resources.item_download_more_abbreviation_replacement
import ua.fenvovan.mp.shared.generated.resources.item_history
import ua.fenvovan.mp.shared.generated.resources.item_interlinear_strongs_numbers
import ua.fenvovan.mp.shared.generated.resources.item_lexical_strongs_as_links
import ua.fenvovan.mp.shared.generated.resources.item_summary_of_title_lexicon_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.lexicon_history_hide_button
import ua.fenvovan.mp.shared.generated.resources.lexicon_history_show_button
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_content_options_button
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_title
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextAlign
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsTapActionBar
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_verse_in_different_translations
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_summary_cd
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.key
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlDocumentContent
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_empty
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.MutableState
import ua.fenvovan.mp.shared.generated.resources.item_show_single_nearest_to_strong_number_word_only
import ua.fenvovan.mp.shared.generated.resources.item_use_morphology_in_strong_number_usage
import ua.fenvovan.mp.shared.generated.resources.item_sort_strong_number_usage_summary_alphabetically
import ua.fenvovan.mp.shared.generated.resources.item_sort_strong_number_usage_summary_by_morphology
import ua.fenvovan.mp.shared.generated.resources.item_sort_strong_number_usage_summary_in_column
import ua.fenvovan.mp.shared.generated.resources.item_strong_number_usage_show_explanations
import ua.fenvovan.mp.shared.generated.resources.item_strong_number_usage_copy_verses_with_strong_numbers
import ua.fenvovan.mp.common.ui.control.InterfaceComboBoxMenuItem
import ua.fenvovan.mp.common.ui.control.ModuleComboRow
import ua.fenvovan.mp.shared.generated.resources.item_download_more_description_replacement
import ua.fenvovan.mp.shared.generated.resources.content_description_open_link
import ua.fenvovan.mp.shared.generated.resources.strong_usage_default_title
import ua.fenvovan.mp.shared.generated.resources.strong_usage_title

// Strong number usage screen: the action bar, the other-translations
// and summary toggle buttons, the selection count label, and the list of usage items.

@Composable
fun StrongNumberUsageScreen(
    hostSize: IntSize,
    state: StrongNumberUsageState,
    profilePrefs: ProfilePrefs,
    currentBookNumber: Int?,
    htmlBaseUrl: String?,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    onDismiss: () -> Unit,
    contentScalePercentage: Int = 100,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)? = {}
) {
    val colors = interfaceStyleColors()
    val horizontalPadding = dialogHorizontalPadding()
    // The selection size is computed once here and passed down to the toolbar slots. For example,
    // three selected indexes give selectedCount 3 and hasSelection true, which shows the
    // other-translations button and the "3 / N" count.
    val selectedCount = state.selectedIndexes.size
    val hasSelection = selectedCount > 0
    // The summary pane is shown only when it is requested and there is summary content to show
    val showingSummaryPane = state.showingSummary && state.summaryDocumentHtml.isNotBlank()

    // The scaffold's contentPadding adds only vertical space. StrongNumberUsageContent applies
    // horizontalPadding itself to the summary pane and toolbar but not to the list, whose rows use
    // their own item padding.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        contentPadding = PaddingValues(
            top = UiDimensions.spaceMd,
            bottom = UiDimensions.spaceMd,
        ),
        header = {
            StrongNumberUsageDialogContent(onDismiss, state, onEvent)
        },
    ) {
        // BoxWithConstraints is needed because StrongNumberUsageContent is an extension on
        // BoxWithConstraintsScope and reads maxHeight to cap the summary pane.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            StrongNumberUsageContent(showingSummaryPane, state, htmlBaseUrl, horizontalPadding, onEvent, wordActivationMode, onWordActivated, hasSelection, selectedCount, colors)
        }
    }
}

private val LexiconPaneHeight = 140.dp

private val LexiconHeaderLineHeight = 24.dp

/**
 * Width bounds for the lexicon module dropdown. They are passed through scaledByInterface before
 * use, so the menu grows with the interface scale.
 */
private val LexiconMenuMinWidth = 240.dp

private val LexiconMenuMaxWidth = 360.dp

/**
 * Relative to the surrounding text size, so a superscript segment is 0.7 times the body font
 * whatever the appearance settings make that font.
 */
private val SuperscriptFontSize = 0.7.em

private const val SummaryPaneWeight = 0.35f

/**
 * Header options button. A tap only sets the local expanded flag. The same MutableState is handed
 * to the menu items so each item can close the menu itself before sending its event.
 */
@Composable
private fun UsageOptionsMenuButton(options: StrongNumberUsageOptions, onEvent: (StrongNumberUsageUiEvent) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    val menuContentColor = selectionModeAwareContentColor()
    // The button and its dropdown share one Box, so the menu is composed next to the button it
    // opens from.
    Box(contentAlignment = Alignment.TopStart) {
        SquareIconButton(
            onClick = { expanded.value = true },
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = stringResource(Res.string.strong_number_usage_options_cd),
            tint = menuContentColor,
        )
        // Dismissing by tapping outside just resets the local flag; no event is sent, so no option
        // changes.
        InterfaceDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            UsageOptionsMenuItems(
                options = options,
                contentColor = menuContentColor,
                onEvent = onEvent,
                expanded = expanded,
            )
        }
    }
}

/**
 * One checkable option row. The check mark comes from the options value passed in, so a toggle
 * shows as changed only after the event has updated state and the menu recomposes.
 */
@Composable
private fun UsageOptionMenuItem(
    checked: Boolean,
    label: String,
    contentColor: Color,
    onClick: () -> Unit,
) {
    InterfaceDropdownCheckableMenuItem(
        text = {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = contentColor,
            )
        },
        checked = checked,
        onClick = onClick,
    )
}

/**
 * Four-slot toolbar row, at least one scaled icon button tall. leftContent takes all remaining
 * width through weight(1f), followed by an optional square tertiary slot, a fixed-width secondary
 * slot and a square primary slot.
 */
@Composable
private fun UsageToolbarRow(
    modifier: Modifier = Modifier,
    topPadding: Dp = UiDimensions.spaceSm,
    leftContent: @Composable () -> Unit,
    tertiaryAction: (@Composable () -> Unit)? = null,
    secondaryAction: @Composable () -> Unit,
    primaryAction: @Composable () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = UiDimensions.iconButtonSize.scaledByInterface())
            .padding(top = topPadding, bottom = UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            leftContent()
        }

        // When tertiaryAction is null no box is emitted, so leftContent gains that icon width
        // instead of leaving an empty gap.
        if (tertiaryAction != null) {
            Box(
                modifier = Modifier.size(UiDimensions.iconButtonSize.scaledByInterface()),
                contentAlignment = Alignment.Center
            ) {
                tertiaryAction()
            }
        }

        // The secondary slot has a fixed width, so the primary button stays in the same place
        // whether the slot holds "7", "12 / 340" or a spinner.
        Box(
            modifier = Modifier
                .width(UiDimensions.searchToolbarSecondarySlotWidth.scaledByInterface())
                .heightIn(min = UiDimensions.iconButtonSize.scaledByInterface()),
            contentAlignment = Alignment.Center
        ) {
            secondaryAction()
        }

        Box(
            modifier = Modifier.size(UiDimensions.iconButtonSize.scaledByInterface()),
            contentAlignment = Alignment.Center
        ) {
            primaryAction()
        }
    }
}

/**
 * One verse result: a single-line position label above the styled verse text. Selection background
 * and click handling come only from the selected and selectionActive flags passed in; the row
 * keeps no state of its own.
 */
@Composable
internal fun UsageRow(
    item: StrongNumberUsageItem,
    bibleAppearance: BibleVerseListAppearance,
    selected: Boolean,
    selectionActive: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val selectionForeground = colors.selectionForeground
    // The same colour is used for the label and the body, so a selected row switches its whole
    // text to the selection foreground, except the spans that set their own colour.
    val positionColor = if (selected) colors.selectionForeground else colors.foreground
    // The explanation span style is rebuilt only when the appearance or the ancillary text colour
    // changes, not on every recomposition.
    val explanationStyle = remember(bibleAppearance, colors.ancillaryText) {
        BibleVerseListTextStyles.explanationSpanStyle(bibleAppearance, colors.ancillaryText)
    }
    // Highlighted text is split into styled segments: plain, bold highlight, explanation and superscript.
    val bodyText = remember(item.highlightedText, selectionForeground, explanationStyle) {
        // The annotated string is rebuilt only when highlightedText, the selection colour or the
        // explanation style changes. Other fields of item do not affect the body.
        buildAnnotatedString {
            StrongNumberUsageHighlight.segments(item.highlightedText).forEach { segment ->
                when (segment) {
                    is StrongNumberUsageHighlight.Segment.Plain -> append(segment.text)
                    is StrongNumberUsageHighlight.Segment.Highlighted -> withStyle(
                        SpanStyle(
                            color = selectionForeground,
                            fontWeight = FontWeight.Bold,
                        ),
                    ) {
                        append(segment.text)
                    }
                    is StrongNumberUsageHighlight.Segment.Explanation -> withStyle(
                        explanationStyle,
                    ) {
                        append(segment.text)
                    }
                    is StrongNumberUsageHighlight.Segment.Superscript -> withStyle(
                        SpanStyle(
                            color = if (segment.highlighted) {
                                selectionForeground
                            } else {
                                Color.Unspecified
                            },
                            fontSize = SuperscriptFontSize,
                            baselineShift = BaselineShift.Superscript,
                        ),
                    ) {
                        append(segment.text)
                    }
                }
            }
        }
    }
    // Modifier order matters here. Background and clickable come before padding, so both the
    // selection highlight and the touch area cover the padded edges of the row.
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
            .then(
                if (selectionActive) {
                    // Taps and long presses are handled only while selectionActive is true.
                    // Otherwise the row has no click modifier at all.
                    Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)
                } else {
                    Modifier
                },
            )
            .padding(dialogListItemPadding()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The position label is clipped to one line with an ellipsis. The body text below has no
        // line limit, so long verses wrap fully.
        Text(
            text = item.positionLabel,
            style = rememberBibleVerseListPositionTextStyle(
                appearance = bibleAppearance,
                color = positionColor,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = bodyText,
            style = rememberBibleVerseListBodyTextStyle(
                appearance = bibleAppearance,
                color = positionColor,
            ),
        )
    }
}

// Back/forward buttons for the lexicon history; a long press on either one opens the history menu.
@Composable
private fun LexiconHistoryButtons(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    val historyExpanded = remember { mutableStateOf(false) }
    // History navigation needs more than one entry. With a single entry hasHistory is false, so
    // both buttons are disabled and the history menu cannot open.
    val hasHistory = state.lexiconHistory.size > 1

    Box(contentAlignment = Alignment.TopStart) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SquareIconButton(
                onClick = { onEvent(StrongNumberUsageUiEvent.NavigateLexiconBack) },
                imageVector = FenvoVanIcons.originalArrowBackDot,
                contentDescription = stringResource(Res.string.bible_window_control_button_navigate_back),
                enabled = hasHistory,
                tint = if (state.canNavigateLexiconBack) colors.foreground else withDisabledAlpha(colors.foreground),
                onLongClick = { historyExpanded.value = true },
                longPressText = stringResource(Res.string.tip_long_touch_action, stringResource(Res.string.tip_long_touch_show_history)),
            )

            SquareIconButton(
                onClick = { onEvent(StrongNumberUsageUiEvent.NavigateLexiconForward) },
                imageVector = FenvoVanIcons.originalArrowForwardDot,
                contentDescription = stringResource(Res.string.bible_window_control_button_navigate_forward),
                enabled = hasHistory,
                tint = if (state.canNavigateLexiconForward) colors.foreground else withDisabledAlpha(colors.foreground),
                onLongClick = { historyExpanded.value = true },
                longPressText = stringResource(Res.string.tip_long_touch_action, stringResource(Res.string.tip_long_touch_show_history)),
            )
        }

        // The flag is combined with hasHistory, so a flag left true does not show the menu after
        // the history has shrunk to one entry.
        InterfaceDropdownMenu(
            expanded = historyExpanded.value && hasHistory,
            onDismissRequest = { historyExpanded.value = false },
        ) {
            LexiconHistoryMenuItems(state, onEvent, historyExpanded, colors)
        }
    }
}

/**
 * Lexicon module picker with no local state. It is open while state.showLexiconModuleMenu is true,
 * and dismissing it sends CloseLexiconModuleMenu, so the open flag lives only in state.
 */
@Composable
private fun LexiconModuleMenu(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    val downloadMoreAbbreviation = stringResource(Res.string.item_download_more_abbreviation_replacement)

    // The column width is measured over every module abbreviation plus the download-more label.
    // This lets all rows, including the final download entry, line up their descriptions at the
    // same offset.
    val abbreviationColumnWidth = rememberModuleAbbreviationColumnWidth(
        abbreviations = (
            state.lexiconModules.map { it.abbreviation } +
            downloadMoreAbbreviation
        ),
    )

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The menu opens below its anchor and its width is clamped between the scaled minimum and
        // maximum, so long module descriptions cannot make it wider than the maximum.
        InterfaceDropdownMenu(
            expanded = state.showLexiconModuleMenu,
            onDismissRequest = { onEvent(StrongNumberUsageUiEvent.CloseLexiconModuleMenu) },
            modifier = Modifier.widthIn(
                min = LexiconMenuMinWidth.scaledByInterface(),
                max = LexiconMenuMaxWidth.scaledByInterface()
            ),
            anchorPosition = InterfaceDropdownAnchorPosition.BELOW,
        ) {
            LexiconModuleMenuItems(state, onEvent, abbreviationColumnWidth, downloadMoreAbbreviation)
        }
    }
}

@Composable
private fun StrongNumberUsageDialogContent(
    onDismiss: () -> Unit,
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
) {
    // The dialog header is the fixed title with a close action calling onDismiss, and the usage
    // options button in the actions slot.
    TaskDialogTitleHeader (
        title = stringResource(Res.string.strong_number_usage_title),
        onDismiss = onDismiss,
        actions = {
            UsageOptionsMenuButton(
                options = state.options,
                onEvent = onEvent
            )
        },
    )
}

@Composable
private fun StrongNumberUsageActionBar(
    state: StrongNumberUsageState,
    selectedCount: Int,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
) {
    // Each action-bar callback maps one-to-one onto an event. A plain click copies or shares, a
    // long click opens the related settings, and the copy-on-click flag is read back from state.
    FoundItemsTapActionBar(
        copyingOnClick = state.copyingOnClick,
        selectedCount = selectedCount,
        onCopyingOnClickChanged = { onEvent(StrongNumberUsageUiEvent.CopyingOnClickChanged(it)) },
        onCopyLongClick = { onEvent(StrongNumberUsageUiEvent.CopyCheckboxLongClick) },
        onShareClick = { onEvent(StrongNumberUsageUiEvent.ShareSelected) },
        onShareLongClick = { onEvent(StrongNumberUsageUiEvent.OpenShareSettings) },
        contentPadding = PaddingValues(vertical = UiDimensions.spaceXs),
    )
}

@Composable
private fun OtherTranslationsButton(
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    colors: InterfaceStyleColors,
) {
    // This button is shown only while at least one row is selected, since StrongNumberUsageContent
    // passes it as the tertiary action only when hasSelection is true.
    SquareIconButton(
        onClick = { onEvent(StrongNumberUsageUiEvent.OpenOtherTranslations) },
        imageVector = FenvoVanIcons.bible,
        contentDescription = stringResource(Res.string.bible_action_mode_action_verse_in_different_translations),
        tint = colors.foreground,
    )
}

@Composable
private fun SelectionCountText(
    state: StrongNumberUsageState,
    hasSelection: Boolean,
    selectedCount: Int,
    colors: InterfaceStyleColors,
) {
    // While loading, the count is replaced by a spinner at 65% of the scaled icon button size, so
    // it fits the fixed secondary slot.
    if (state.loading) {
        CircularProgressIndicator(
            modifier = androidx.compose.ui.Modifier.size(UiDimensions.iconButtonSize.scaledByInterface() * 0.65f),
        )
    } else {
        // With a selection the label reads selected over total, for example 3 of 120 items gives
        // "3 / 120". With none it is just "120".
        val text = if (hasSelection) "$selectedCount / ${state.items.size}" else "${state.items.size}"
        Text(
            text = text,
            color = colors.ancillaryText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun SummaryToggleButton(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    colors: InterfaceStyleColors,
) {
    // The icon follows showingSummary only. The pane itself also needs non-blank summary HTML, so
    // the icon can show the expanded state while no pane is visible.
    SquareIconButton(
        onClick = { onEvent(StrongNumberUsageUiEvent.ToggleSummary) },
        imageVector = if (state.showingSummary) FenvoVanIcons.expandLess else FenvoVanIcons.expandMore,
        contentDescription = stringResource(Res.string.strong_number_usage_summary_cd),
        tint = colors.foreground,
    )
}

/**
 * Adds one lazy item per usage item. The row composable is built once per list build, and each
 * slot renders by index, ignoring the item value passed in.
 */
private fun LazyListScope.StrongNumberUsageItems(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
) {
    val rowContent = StrongNumberUsageItemContent(state.items, state, onEvent)
    // The key joins book, chapter and verse, for example "40:5:3". Keys must be unique within a
    // LazyColumn, so state.items may hold at most one entry per verse.
    itemsIndexed(
        items = state.items,
        key = { _, item -> "${item.bookNumber}:${item.chapterNumber}:${item.verseNumber}" },
    ) { index, _ ->
        rowContent(index)
    }
}

/**
 * Lays out the content of the constraints box: the optional summary pane (at most 35% of
 * the available height), the toolbar row, and the usage list with its loading and empty states.
 */
@Composable
private fun BoxWithConstraintsScope.StrongNumberUsageContent(
    showingSummaryPane: Boolean,
    state: StrongNumberUsageState,
    htmlBaseUrl: String?,
    horizontalPadding: Dp,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    wordActivationMode: ModuleHtmlWordActivationMode?,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)?,
    hasSelection: Boolean,
    selectedCount: Int,
    colors: InterfaceStyleColors,
) {
    // For example, a maxHeight of 600.dp gives a 210.dp cap. Because heightIn only sets a maximum,
    // a shorter summary takes less room and leaves more for the list.
    val summaryMaxHeight = maxHeight * 0.35f
    Column(modifier = Modifier.fillMaxSize()) {
        if (showingSummaryPane) {
            // Keying on the HTML text makes a new summary document replace the previous document
            // view, instead of the same composition being reused with the new HTML.
            key(state.summaryDocumentHtml) {
                // Null activation settings from the caller are replaced here by double-tap
                // activation and a no-op handler, so the document view always gets concrete
                // values.
                ModuleHtmlDocumentContent(
                    state.summaryDocumentHtml,
                    htmlBaseUrl,
                    Modifier
                        .heightIn(max = summaryMaxHeight)
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding),
                    { href -> onEvent(StrongNumberUsageUiEvent.SummaryHyperlinkClicked(href)) },
                    wordActivationMode = wordActivationMode ?: ModuleHtmlWordActivationMode.DOUBLE_TAP,
                    onWordActivated = onWordActivated ?: {},
                )
            }
        }
        // The toolbar is padded horizontally like the summary pane. Its tertiary slot appears only
        // with a selection, otherwise null removes the slot entirely.
        UsageToolbarRow(
            modifier = Modifier.padding(horizontal = horizontalPadding),
            leftContent = { StrongNumberUsageActionBar(state, selectedCount, onEvent) },
            tertiaryAction = if (hasSelection) {
                { OtherTranslationsButton(onEvent, colors) }
            } else {
                null
            },
            secondaryAction = { SelectionCountText(state, hasSelection, selectedCount, colors) },
            primaryAction = { SummaryToggleButton(state, onEvent, colors) },
        )
        // weight(1f) gives the list area all the height left after the summary pane and toolbar.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The centred spinner shows only while loading with no items yet. If items already
            // exist during loading, the list stays visible and only the toolbar count slot shows a
            // spinner.
            if (state.loading && state.items.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (state.items.isEmpty()) {
                EmptyListMessage(
                    stringResource(Res.string.strong_number_usage_empty),
                    Modifier
                        .align(Alignment.Center)
                        .padding(UiDimensions.spaceLg),
                )
            } else {
                // The list state is remembered inside this branch, so when the list empties and
                // refills, the branch leaves composition and the scroll position starts again at
                // the top.
                val listState = rememberLazyListState()
                Box(modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = UiDimensions.spaceMd),
                    ) {
                        StrongNumberUsageItems(state, onEvent)
                    }
                    // The scroll bar is drawn over the list in the same Box and reads the same
                    // listState, so it tracks the list's scrolling.
                    LazyListScrollBar(listState)
                }
            }
        }
    }
}

/**
 * Every entry first sets the shared expanded flag to false and then sends its event. The menu
 * therefore closes on any choice, and each check mark reflects state only when the menu is opened
 * again.
 */
@Composable
private fun ColumnScope.UsageOptionsMenuItems(
    options: StrongNumberUsageOptions,
    contentColor: Color,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Opens the Strong's number entry dialog (topic editor) for the numbers shown.
    InterfaceDropdownMenuItem(
        text = { Text(stringResource(Res.string.strong_number_usage_option_edit_mode), style = MaterialTheme.typography.bodyMedium, color = contentColor) },
        onClick = {
            expanded.value = false
            onEvent(StrongNumberUsageUiEvent.OpenTopicEditor)
        },
    )
    // Each toggle sends an event without a value; the handler must flip the option in state for
    // the check mark to change.
    UsageOptionMenuItem(
        checked = options.singleNearestWordOnly,
        label = stringResource(Res.string.item_show_single_nearest_to_strong_number_word_only),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleSingleNearestWord)
    }
    UsageOptionMenuItem(
        checked = options.usingMorphology,
        label = stringResource(Res.string.item_use_morphology_in_strong_number_usage),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleUseMorphology)
    }
    UsageOptionMenuItem(
        checked = options.sortingSummaryAlphabetically,
        label = stringResource(Res.string.item_sort_strong_number_usage_summary_alphabetically),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleSortSummaryAlphabetically)
    }
    // The sort-by-morphology-first entry is added only when the options mark it visible. Otherwise
    // it is omitted entirely rather than shown disabled.
    if (options.sortingSummaryByMorphologyFirstVisible) {
        UsageOptionMenuItem(
            checked = options.sortingSummaryByMorphologyFirst,
            label = stringResource(Res.string.item_sort_strong_number_usage_summary_by_morphology),
            contentColor = contentColor,
        ) {
            expanded.value = false
            onEvent(StrongNumberUsageUiEvent.ToggleSortSummaryByMorphologyFirst)
        }
    }
    UsageOptionMenuItem(
        checked = options.summaryInColumn,
        label = stringResource(Res.string.item_sort_strong_number_usage_summary_in_column),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleSummaryInColumn)
    }
    UsageOptionMenuItem(
        checked = options.showExplanations,
        label = stringResource(Res.string.item_strong_number_usage_show_explanations),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleShowExplanations)
    }
    UsageOptionMenuItem(
        checked = options.copyWithStrongNumbers,
        label = stringResource(Res.string.item_strong_number_usage_copy_verses_with_strong_numbers),
        contentColor = contentColor,
    ) {
        expanded.value = false
        onEvent(StrongNumberUsageUiEvent.ToggleCopyWithStrongNumbers)
    }
}

// Lists the lexicon history newest first; picking an entry closes the menu and navigates to it.
@Composable
private fun ColumnScope.LexiconHistoryMenuItems(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    historyExpanded: MutableState<Boolean>,
    colors: InterfaceStyleColors,
) {
    // The loop walks from the last index down to 0, so with three entries the menu shows 2, 1, 0.
    // The index sent in the event is the real position in lexiconHistory, not the menu row.
    for (index in state.lexiconHistory.size - 1 downTo 0) {
        InterfaceComboBoxMenuItem(
            selected = index == state.lexiconHistoryIndex,
            onClick = remember(onEvent, index) {
                {
                    historyExpanded.value = false
                    onEvent(StrongNumberUsageUiEvent.NavigateLexiconToHistoryIndex(index))
                }
            },
        ) {
            Text(
                text = state.lexiconHistory[index],
                color = colors.foreground,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

// Lists the lexicon modules followed by an entry that opens the module download.
@Composable
private fun ColumnScope.LexiconModuleMenuItems(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    abbreviationColumnWidth: Dp,
    downloadMoreAbbreviation: String,
) {
    // The current module is marked by a case-insensitive match, so "kjv" and "KJV" count as the
    // same abbreviation.
    state.lexiconModules.forEach { module ->
        InterfaceComboBoxMenuItem(
            selected = module.abbreviation.equals(state.lexiconModuleAbbreviation, ignoreCase = true),
            onClick = remember(onEvent, module) {
                { onEvent(StrongNumberUsageUiEvent.LexiconModuleSelected(module.abbreviation)) }
            },
        ) {
            ModuleComboRow(
                abbreviation = module.abbreviation,
                description = module.description,
                abbreviationColumnWidth = abbreviationColumnWidth,
            )
        }
    }
    
    // The download entry is never marked selected. Its click closes the module menu first and then
    // asks to open the module download, in that order.
    InterfaceComboBoxMenuItem(
        selected = false,
        onClick = remember(onEvent) {
            {
                onEvent(StrongNumberUsageUiEvent.CloseLexiconModuleMenu)
                onEvent(StrongNumberUsageUiEvent.OpenBibleModuleDownload)
            }
        },
    ) {
        // The download entry uses the same abbreviation column width as the modules, so its label
        // lines up with them.
        ModuleComboRow(
            abbreviation = downloadMoreAbbreviation,
            description = stringResource(Res.string.item_download_more_description_replacement),
            abbreviationColumnWidth = abbreviationColumnWidth,
        )
    }
}
