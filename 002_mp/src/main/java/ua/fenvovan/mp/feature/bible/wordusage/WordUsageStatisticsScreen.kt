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

/**
 * Widest string a percentage can take, used to reserve a fixed-width column so bars line up.
 */
private const val WidestPercentageText = "100.0%"
private val BarHeight = 10.dp
internal val NumbersBarGap = UiDimensions.spaceMd
internal val WordMargin = UiDimensions.spaceLg
private val MinBarWidth = 96.dp
/**
 * Share of the host width given to the bars, bounded below by MinBarWidth.
 */
private const val MinBarWidthFraction = 0.25f
private val RowCheckboxWidth = 24.dp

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
    val colors = interfaceStyleColors()
    val title = stringResource(Res.string.workspace_menu_word_usage_statistics)
    val processing = state.processing
    val ranking = state.ranking
    val source = state.effectiveSource
    // Label of a ranked item; Strong numbers are shown through strongNumberLabel.
    val itemLabel = remember(source, strongNumberLabel) {
        { item: WordUsageRankedItem ->
            if (source == WordUsageSource.StrongNumbers) strongNumberLabel(item.key) else item.key
        }
    }
    // Null until a ranking exists, and so is the excluded-items footnote.
    val explanation =
        ranking?.let { explanationText(source, state.percentageBase, it) }
    val usedBooks = booksText(state, customBookSets)
    // Footnote under the list when items were excluded from the ranking.
    val excludedText =
        ranking?.takeIf { it.excludedItems > 0 }?.let { excludedText(it) }
    // The module abbreviation is appended so shared reports from different modules can be told
    // apart, e.g. "Title (ABC)".
    val shareTitle = "$title (${state.moduleAbbreviation})"

    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(WordUsageStatisticsUiEvent.Dismiss) },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // Uses the same Dismiss event as dismissing the dialog from outside, so both paths
                // close it the same way.
                TextButton(onClick = { onEvent(WordUsageStatisticsUiEvent.Dismiss) }) {
                    Text(stringResource(Res.string.common_close))
                }
            }
        },
    ) {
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
            ShareReportButton(onShare) {
                // The wide book form is kept only when no custom book sets exist and the current
                // filter does not use one.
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
        WordUsageSourcesRow(
            sourceModules = state.sourceModules,
            activeSourceModuleCodes = state.activeSourceModuleCodes,
            onToggleSource = { code, enabled ->
                onEvent(WordUsageStatisticsUiEvent.SetSourceActive(code, enabled))
            },
        )
        WordUsageModeSwitch(
            effectiveSource = source,
            sourceModuleCount = state.sourceModules.size,
            strongLemmaModules = state.strongLemmaModules,
            onSelect = { onEvent(WordUsageStatisticsUiEvent.SelectSource(it)) },
        )
        // Shown only when some source has a glossary; otherwise the filter has nothing to act on.
        if (state.hasGlossarySources) {
            WordUsageGlossaryFilterRow(
                filterByGlossary = state.filterByGlossary,
                onSetFilterByGlossary = {
                    onEvent(WordUsageStatisticsUiEvent.SetFilterByGlossary(it))
                },
                openAsWordsAvailable = state.openAsWordsAvailable,
            )
        }
        // While processing, the ranking is hidden even if an earlier one exists. If no progress
        // has been reported yet, the pane stays empty.
        if (processing) {
            state.progress?.let { ProgressPane(it, Modifier) }
        } else if (ranking != null) {
            // Set only when the ranking was cut short by the halt option; null leaves the
            // explanation unchanged.
            val halt = if (ranking.limitedByHaltOption) {
                stringResource(Res.string.word_usage_statistics_halt_limited)
            } else {
                null
            }
            // Tells the reader the counts cover only part of the books when some are excluded.
            val bookFilterSuffix = if (state.usageBookFilter.hasExcludedBooks) {
                " ${stringResource(Res.string.word_usage_statistics_books_excluded)}"
            } else {
                ""
            }
            // Ranking is non-null on this branch, so explanation was computed from it above; the
            // book suffix carries its own leading space.
            val base = explanation + bookFilterSuffix
            // Order matters: the Strong failure warning replaces the whole line, including any
            // halt note, and the halt note is only appended when the warning is absent.
            val explanationLine = when {
                state.strongRegexReplacedAll ->
                    stringResource(Res.string.word_usage_statistics_strong_failure_warning)
                halt != null -> base + " " + halt
                else -> base
            }
            Text(
                text = explanationLine,
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodySmall,
            )
            // With no items, only the empty message is shown, and the cap control, Strong mode
            // switch and bars are skipped.
            if (ranking.items.isEmpty()) {
                Text(
                    text = stringResource(Res.string.word_usage_statistics_empty),
                    color = colors.ancillaryText,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth().padding(vertical = UiDimensions.spaceLg),
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WordUsageMaxCapControl(
                        maxItemsText = state.maxItemsText,
                        onSetMaxItemsText = {
                            onEvent(WordUsageStatisticsUiEvent.SetMaxItemsText(it))
                        },
                    )
                    // The Strong mode switch appears only when at least one module provides Strong
                    // lemmas.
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
                    hostSize.width.toFloat().dp * MinBarWidthFraction,
                )
                val percentStyle = MaterialTheme.typography.bodySmall
                // Measured in the same bodySmall style the rows use for percentages, so the
                // reserved column fits any value up to 100.0%. Bars are capped at a quarter of the
                // host width but never below 96dp: a width of 800 gives 200dp, and anything under
                // 384 falls back to the 96dp minimum.
                val widestPercentageWidth = rememberTextMeasurer().measure(
                    text = WidestPercentageText,
                    style = percentStyle,
                    maxLines = 1,
                ).size.width.toFloat().dp
                // The note is shown only in Strong number mode, above the bars it explains.
                if (state.isStrongNumberMode) {
                    Text(
                        text = stringResource(Res.string.word_usage_statistics_strong_note),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A click opens a keyword search only in Strong number mode with open-as-words
                // available; every other combination browses the item's occurrences.
                val kwOpenWords = state.isStrongNumberMode && state.openAsWordsAvailable
                HorizontalScrollbarColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Rank is 1-based: the first item of the list is shown as rank 1.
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
                                        WordUsageStatisticsUiEvent.OpenKeywordSearch(item.key)
                                    } else {
                                        WordUsageStatisticsUiEvent.BrowseOccurrences(item.key)
                                    },
                                )
                            },
                        )
                    }
                }
            }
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

@Composable
private fun ProgressPane(progress: WordUsageProgress, modifier: Modifier) {
    val colors = interfaceStyleColors()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Verse progress shows processed and total counts, while word-form progress also names the
        // dictionary being scanned.
        val label = when (progress) {
            is WordUsageProgress.Verses -> stringResource(
                Res.string.word_usage_statistics_progress_verses,
                progress.processed.toString(),
                progress.total.toString(),
            )
            is WordUsageProgress.WordForms -> stringResource(
                Res.string.word_usage_statistics_progress_word_forms,
                progress.dictionaryAbbreviation,
                progress.processed.toString(),
                progress.total.toString(),
            )
        }
        Text(
            text = label,
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
        // Guards a zero total so the bar shows empty rather than dividing by zero; 250 of 1000
        // processed gives 0.25. It is a lambda because this indicator reads progress as a
        // function.
        val fraction = { if (progress.total > 0) progress.processed.toFloat() / progress.total else 0f }
        LinearProgressIndicator(
            progress = fraction,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
