/*
 * Renders the word usage statistics dialog from one WordUsageStatisticsState snapshot and reports
 * each user action upward as a WordUsageStatisticsUiEvent through onEvent. Within this function
 * nothing is kept beyond a remembered label lambda and measured text. Data flows one way: helper
 * functions turn the state's ranking, source and book filter into explanation, book and
 * excluded-item texts. Those texts feed both the lines shown on screen and the report that
 * ShareReportButton builds for onShare. While state.processing is true only the progress pane
 * appears; otherwise a present ranking is shown with its controls and one bar row per ranked item.
 */
package ua.fenvovan.mp.feature.bible.wordusage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageProgress
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRankedItem
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.common_close
import ua.fenvovan.mp.shared.generated.resources.workspace_menu_word_usage_statistics
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_area_module
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_books
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_books_excluded
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_empty
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_halt_limited
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_progress_verses
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_progress_word_forms
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_strong_failure_warning
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_strong_note
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRanking
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.domain.bible.wordusage.WordUsagePercentageBase
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bookset.bookSetSelectionTitle
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesScreen
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_excluded
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_explanation_all_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_explanation_all_words
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_explanation_listed
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_share_books
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_ignore_function_words
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_no_function_words_list
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_no_results
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_normalize_word_forms
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_percentage_of
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_percentage_of_all
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_percentage_of_listed
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_share_cd
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_show_excluded
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_show_strongs
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_stop_cd
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_stopped
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_top
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_translation_words
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_words_as_written
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_words_merged
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_words_not_normalized
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.text.TextStyle
import kotlin.comparisons.maxOf
import kotlin.ranges.coerceAtMost
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem


// Losing version of WordUsageStatisticsScreen, written against another state and event model
// (usage book filter, source modules, glossary filter, max items); the host calls the version
// in WordUsageStatisticsScreen.kt.

/**
 * Word usage statistics dialog: a ranked list of words or Strong numbers, with a progress pane
 * shown while the ranking is being built.
 */
@Composable
fun WordUsageStatisticsScreen(
    hostSize: IntSize,
    state: WordUsageStatisticsState,
    customBookSets: List<CustomBookSet>,
    strongNumberLabel: (String) -> String,
    onShare: (reportText: String, fileTitle: String) -> Unit,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
) {
    // Resolved once per composition and used for every secondary text line below (explanation,
    // empty message, note, excluded footnote).
    val colors = interfaceStyleColors()
    val title = stringResource(Res.string.workspace_menu_word_usage_statistics)
    val processing = state.processing
    val ranking = state.ranking
    // The effective source, not a raw user choice, decides item labels, the explanation wording
    // and the selection shown in the mode switch, so all three always agree.
    val source = state.effectiveSource
    // Label of a ranked item; Strong numbers are shown through strongNumberLabel.
    val itemLabel = remember(source, strongNumberLabel) {
        { item: WordUsageRankedItem ->
            if (source == WordUsageSource.StrongNumbers) strongNumberLabel(item.key) else item.key
        }
    }
    // Null while no ranking exists. The ranking branch below only runs with a non-null ranking, so
    // explanation is non-null there; otherwise String?.plus at the base line would print the word
    // null.
    val explanation =
        ranking?.let { explanationText(source, state.percentageBase, it) }
    // Computed on every composition even while processing, but only the share report consumes it.
    val usedBooks = booksText(state, customBookSets)
    // Footnote under the list when items were excluded from the ranking.
    val excludedText =
        ranking?.takeIf { it.excludedItems > 0 }?.let { excludedText(it) }
    // Share file title is the dialog title followed by the module abbreviation in parentheses,
    // e.g. title "Statistics" and abbreviation "ABC" give "Statistics (ABC)".
    val shareTitle = "$title (${state.moduleAbbreviation})"

    // Dismissing the scaffold and pressing the Close button send the same Dismiss event, so the
    // host handles closing in one place.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(WordUsageStatisticsUiEvent.Dismiss) },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the title take all width left after the Close button, keeping the
                // button at the row's end.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { onEvent(WordUsageStatisticsUiEvent.Dismiss) }) {
                    Text(stringResource(Res.string.common_close))
                }
            }
        },
    ) {
        // Action row: module picker, book picker and share all act on the whole report, so they
        // sit above the per-source controls.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(onClick = { onEvent(WordUsageStatisticsUiEvent.OpenModulePicker) }) {
                Text(stringResource(Res.string.word_usage_statistics_area_module))
            }
            OutlinedButton(onClick = { onEvent(WordUsageStatisticsUiEvent.OpenBookPicker) }) {
                Text(stringResource(Res.string.word_usage_statistics_books))
            }
            // The lambda passes every text already derived above, so the shared report matches
            // what the screen shows for the same state.
            ShareReportButton(onShare) {
                // booksKeepWideForm is true only when there are no custom book sets at all and the
                // usage book filter is not bound to a custom set id.
                wordUsageShareReport(
                    state = state,
                    ranking = ranking,
                    explanation = explanation,
                    excludedText = excludedText,
                    usedBooks = usedBooks,
                    title = shareTitle,
                    itemLabel = itemLabel,
                    booksKeepWideForm =
                        customBookSets.isEmpty() && state.usageBookFilter.customBookSetId == null,
                )
            }
        }
        // Each source module toggles independently by its code; enabling or disabling one sends
        // SetSourceActive with the code and the new flag.
        WordUsageSourcesRow(
            sourceModules = state.sourceModules,
            activeSourceModuleCodes = state.activeSourceModuleCodes,
            onToggleSource = { code, enabled ->
                onEvent(WordUsageStatisticsUiEvent.SetSourceActive(code, enabled))
            },
        )
        // The switch receives the number of source modules and the Strong lemma modules so it can
        // decide which sources are offered; selection is reported as SelectSource.
        WordUsageModeSwitch(
            effectiveSource = source,
            sourceModuleCount = state.sourceModules.size,
            strongLemmaModules = state.strongLemmaModules,
            onSelect = { onEvent(WordUsageStatisticsUiEvent.SelectSource(it)) },
        )
        // The glossary filter row appears only when glossary sources exist, so the
        // SetFilterByGlossary event can only be sent in that case.
        if (state.hasGlossarySources) {
            WordUsageGlossaryFilterRow(
                filterByGlossary = state.filterByGlossary,
                onSetFilterByGlossary = {
                    onEvent(WordUsageStatisticsUiEvent.SetFilterByGlossary(it))
                },
                openAsWordsAvailable = state.openAsWordsAvailable,
            )
        }
        // Processing takes priority over an existing ranking, so a stale ranking is hidden during
        // recomputation; if progress is still null, nothing is shown in this area.
        if (processing) {
            state.progress?.let { ProgressPane(it, Modifier) }
        } else if (ranking != null) {
            // The halt note is added only when the ranking was cut short by the halt option.
            val halt = if (ranking.limitedByHaltOption) {
                stringResource(Res.string.word_usage_statistics_halt_limited)
            } else {
                null
            }
            // Starts with a space so it can be appended directly to the explanation, e.g. "Top
            // words in the module" becomes "Top words in the module (some books excluded)".
            val bookFilterSuffix = if (state.usageBookFilter.hasExcludedBooks) {
                " ${stringResource(Res.string.word_usage_statistics_books_excluded)}"
            } else {
                ""
            }
            // Built before the when below so both the halt case and the plain case share the book
            // filter suffix.
            val base = explanation + bookFilterSuffix
            // Case order matters: when the Strong regex replaced everything, the failure warning
            // replaces the whole line, dropping the explanation, book suffix and halt note. Only
            // otherwise is the halt note appended after a space.
            val explanationLine = when {
                state.strongRegexReplacedAll ->
                    stringResource(Res.string.word_usage_statistics_strong_failure_warning)
                halt != null -> base + " " + halt
                else -> base
            }
            // Shown even for an empty ranking, so the user still sees which source and base
            // produced no results.
            Text(
                text = explanationLine,
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodySmall,
            )
            // An empty ranking shows only a message; the max cap control, Strong mode switch and
            // list are skipped.
            if (ranking.items.isEmpty()) {
                Text(
                    text = stringResource(Res.string.word_usage_statistics_empty),
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth().padding(vertical = UiDimensions.spaceLg),
                )
            } else {
                // Controls are pushed to the end of the row by Arrangement.End.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The cap is passed and reported as raw text, so partial or invalid input
                    // stays in state and parsing is left to the event handler.
                    WordUsageMaxCapControl(
                        maxItemsText = state.maxItemsText,
                        onSetMaxItemsText = {
                            onEvent(WordUsageStatisticsUiEvent.SetMaxItemsText(it))
                        },
                    )
                    // The Strong number mode switch is offered only when at least one Strong lemma
                    // module exists.
                    if (state.strongLemmaModules.isNotEmpty()) {
                        WordUsageStrongModeSwitch(
                            isStrongNumberMode = state.isStrongNumberMode,
                            onSetStrongMode = {
                                onEvent(WordUsageStatisticsUiEvent.SetStrongNumberMode(it))
                            },
                        )
                    }
                }
                // Space is reserved for the widest percentage string, so bar widths stay fixed
                // across every percentage of the list.
                val barsMaxWidth = maxOf(
                    MinBarWidth,
                    with(LocalDensity.current) { hostSize.width.toDp() } * MinBarWidthFraction,
                )
                // Row max width is the larger of MinBarWidth and the host width in dp times
                // MinBarWidthFraction; e.g. a 1000 px host at density 2 gives 500 dp times the
                // fraction.
                val percentStyle = MaterialTheme.typography.bodySmall
                // Measures WidestPercentageText in bodySmall on one line and converts pixels to
                // dp, giving every row the same percentage column width.
                val widestPercentageWidth = rememberTextMeasurer().measure(
                    text = WidestPercentageText,
                    style = percentStyle,
                    maxLines = 1,
                ).size.width.let { with(LocalDensity.current) { it.toDp() } }
                // In Strong number mode an explanatory note precedes the list.
                if (state.isStrongNumberMode) {
                    Text(
                        text = stringResource(Res.string.word_usage_statistics_strong_note),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Item clicks open a keyword search only when Strong number mode is on and opening
                // as words is available; in every other case they browse occurrences.
                val kwOpenWords = state.isStrongNumberMode && state.openAsWordsAvailable
                // Weight 1f gives the list the height left in the dialog. Rows are emitted by
                // forEachIndexed, so every ranked item is composed at once rather than lazily.
                HorizontalScrollbarColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Rank is 1-based: the first item gets rank 1. Bars scale against
                    // ranking.maxAbsoluteCount, and percentages divide by the ranking's percentage
                    // base denominator. The suffix text comes from state.percentageBase.
                    ranking.items.forEachIndexed { index, item ->
                        WordUsageBarRow(
                            item = item,
                            maxAbsoluteCount = ranking.maxAbsoluteCount,
                            percentageBase = ranking.percentageBase.denominator,
                            rank = index + 1,
                            label = itemLabel(item),
                            rowMaxWidth = barsMaxWidth,
                            widestPercentageWidth = widestPercentageWidth,
                            fullListWidthApproximated = ranking.fullListWidthApproximated,
                            percentageSuffix = percentageSuffix(state.percentageBase),
                            checked = item.key in state.uncheckedKeys,
                            onToggleChecked = {
                                onEvent(
                                    WordUsageStatisticsUiEvent.SetItemChecked(
                                        item.key,
                                        !it,
                                    ),
                                )
                            },
                            countColumnWidth =
                                UiDimensions.wrapColumnWidth(LocalDensity.current, 0.5f),
                            onItemClick = {
                                onEvent(
                                    if (kwOpenWords) {
                                        // Sends the item key itself, which in this mode is a
                                        // Strong number key, not its display label.
                                        WordUsageStatisticsUiEvent.OpenKeywordSearch(item.key)
                                    } else {
                                        // Occurrence browsing also uses the raw key, so labels
                                        // from strongNumberLabel never reach the host.
                                        WordUsageStatisticsUiEvent.BrowseOccurrences(item.key)
                                    },
                                )
                            },
                        )
                    }
                }
            }
            // The footnote appears only when excludedText was built, which requires excludedItems
            // above zero; it follows the list or the empty message.
            excludedText?.let {
                Text(
                    text = it,
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
