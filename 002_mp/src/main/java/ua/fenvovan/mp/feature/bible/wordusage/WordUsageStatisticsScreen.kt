/*
 * Renders the word usage statistics dialog from a WordUsageStatisticsState and turns each user
 * action into a WordUsageStatisticsUiEvent for onEvent; apart from remembered measurements and
 * lambdas it keeps no state of its own. WordUsageStatisticsScreen derives the item labels,
 * explanation, excluded-items footnote and book text, then passes them to
 * WordUsageStatisticsContent inside a TaskDialogScaffold. The content lays out the option controls
 * and then picks one result view: ProgressPane while progress is set, a stopped message when there
 * is no ranking, an empty-list message, or ItemsList. ItemsList measures the widest numbers and
 * labels once so every WordUsageEntryRow lines up and scales its UsageBar against the largest
 * percentage. The share button builds a plain-text table through shareText from the same derived
 * strings.
 */
package ua.fenvovan.mp.feature.bible.wordusage

import ua.fenvovan.mp.common.ui.control.SettingsCheckbox
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.clickable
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

// Label selection for ranked word usage items, the title header composable, and the small
// event forwarders used by the statistics controls.

private const val WidestPercentageText = "100.0%"

/**
 * Fixed thickness of every usage bar; only the bar's width depends on the row and its percentage.
 */
private val BarHeight = 10.dp

/**
 * Gap between the count/percentage column and the bar. It is applied as start padding on the bar
 * cell and also counted in widthBeforeBar, so changing it shifts how much room is left for the
 * word column.
 */
internal val NumbersBarGap = UiDimensions.spaceMd

/**
 * Start padding inside the word cell and also the floor for the word column width, so even on a
 * very narrow row the word cell never collapses below this margin.
 */
internal val WordMargin = UiDimensions.spaceLg

/**
 * Absolute lower bound on the bar area reserved when sizing the word column; the larger of this
 * and MinBarWidthFraction of the row is used.
 */
private val MinBarWidth = 96.dp

/**
 * Share of the row width reserved for the bar; for example, a 600 dp row reserves max(96, 600 ×
 * 0.25) = 150 dp, while a 300 dp row falls back to the 96 dp minimum.
 */
private const val MinBarWidthFraction = 0.25f

/**
 * Width budgeted for the row checkbox when widthBeforeBar is computed; it takes part only in that
 * sum and does not size the checkbox itself.
 */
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
    shareText: (subject: String, text: String) -> Unit,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    val title = stringResource(Res.string.workspace_menu_word_usage_statistics)
    val processing = state.processing
    val ranking = state.ranking
    // effectiveSource drives the labels, the explanation and the selected source radio; itemLabel
    // is rebuilt only when this source or strongNumberLabel changes, so rows keep a stable lambda
    // across recompositions.
    val source = state.effectiveSource
    // Label of a ranked item; Strong numbers are shown through strongNumberLabel.
    val itemLabel = remember(source, strongNumberLabel) {
        { item: WordUsageRankedItem ->
            if (source == WordUsageSource.STRONG_NUMBERS) strongNumberLabel(item.key) else item.key
        }
    }
    // The explanation exists only once a ranking exists; while it is null the whole explanation
    // block in the content stays hidden, together with the footnotes shown under it.
    val explanation =
        ranking?.let { explanationText(source, state.percentageBase, it) }
    // booksText is a composable that remembers the resolved book summary, so it is called on every
    // composition rather than only when sharing.
    val usedBooks = booksText(state, customBookSets)
    // Footnote under the list when items were excluded from the ranking.
    val excludedText =
        ranking?.takeIf { it.excludedItems > 0 }?.let { excludedText(it) }
    // Serves as both the share subject and the first line of the shared text; with title "Word
    // usage" and module "ABC" it becomes "Word usage (ABC)".
    val shareTitle = "$title (${state.moduleAbbreviation})"

    // A dismiss request from outside the dialog and the Close button both send the same Dismiss
    // event; closing the dialog is left to whoever handles onEvent.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(WordUsageStatisticsUiEvent.Dismiss) },
        header = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the leftover width, so the Close button stays at
                // the trailing edge and a long title cannot push it out of the row.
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
        // WordUsageStatisticsContent is a ColumnScope extension so it can give the result area
        // weight(1f) inside the scaffold body and let it fill the remaining height.
        WordUsageStatisticsContent(
            state = state,
            processing = processing,
            source = source,
            colors = colors,
            ranking = ranking,
            itemLabel = itemLabel,
            explanation = explanation,
            excludedText = excludedText,
            shareTitle = shareTitle,
            booksText = usedBooks,
            customBookSets = customBookSets,
            hostSize = hostSize,
            onEvent = onEvent,
            onShare = shareText,
        )
    }
}

/**
 * Shows progress for the two ranking phases: scanning verses, and looking up word forms in a
 * dictionary. Each phase reports processed and total counts, which drive both the label and the
 * bar.
 */
@Composable
private fun ProgressPane(progress: WordUsageProgress, modifier: Modifier) {
    val colors = interfaceStyleColors()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The WordForms phase also names the dictionary being read; all counts are passed to the
        // string resource as plain strings.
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
        // Passed as a lambda, the form this LinearProgressIndicator overload takes. A zero total
        // gives 0 instead of a division by zero; 30 of 120 verses gives 0.25.
        val fraction = { if (progress.total > 0) progress.processed.toFloat() / progress.total else 0f }
        LinearProgressIndicator(
            progress = fraction,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Lists the ranked rows in a lazy column. Column widths are measured over the whole ranking up
 * front, not per visible row, so every row lines up while scrolling.
 */
@Composable
private fun ItemsList(
    hostSize: IntSize,
    ranking: WordUsageRanking,
    itemLabel: (WordUsageRankedItem) -> String,
    topicCandidates: WordUsageTopicCandidates?,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit
) {
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    val countStyle = MaterialTheme.typography.bodyMedium
    val percentageStyle = MaterialTheme.typography.bodySmall
    val textMeasurer = rememberTextMeasurer()
    // Width that fits both the widest count and the widest possible percentage
    val numbersWidth = remember(textMeasurer, countStyle, percentageStyle, density, ranking.items) {
        // Measures the count text of every item and keeps the widest; an empty list gives 0,
        // leaving the percentage width to decide.
        val widestCount = ranking.items.maxOfOrNull { textMeasurer.measure(it.count.toString(), countStyle).size.width } ?: 0
        // The percentage column is sized for the widest possible value rather than the actual
        // ones, so it keeps its width when percentages change.
        val widestPercentage = textMeasurer.measure("100.0%", percentageStyle).size.width
        // Converts the wider of the two pixel widths to dp with the current density, so the count
        // and the percentage share one right-aligned column.
        with(density) { maxOf(widestCount, widestPercentage).toDp() }
    }
    // Labels are measured in bold, the weight of counted rows, so excluded rows drawn in normal
    // weight still fit in the same width.
    val labelStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
    // Labels are recomputed on each composition, but the remember below is keyed on the list, so
    // an equal list reuses the earlier measurement.
    val labels = ranking.items.map { item -> itemLabel(item) }
    val widestLabelWidth = remember(textMeasurer, labelStyle, density, labels) {
        labels.maxOfOrNull { label -> textMeasurer.measure(label, labelStyle).size.width }
            ?.let { with(density) { it.toDp() } } ?: 0.dp
    }
    // The largest percentage in the ranking is the scale for every bar: the row holding it gets a
    // full-width bar and the rest are sized relative to it.
    val maxPercentage = ranking.maxPercentage
    val listState = rememberLazyListState()
    // BoxWithConstraints supplies maxWidth, the full list width, which each row gets as
    // availableWidth to split between its columns.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            items(ranking.items) { item ->
                WordUsageEntryRow(
                    item = item,
                    label = itemLabel(item),
                    labelWidth = widestLabelWidth,
                    numbersWidth = numbersWidth,
                    availableWidth = maxWidth,
                    maxPercentage = maxPercentage,
                    colors = colors,
                    countStyle = countStyle,
                    percentageStyle = percentageStyle,
                    topicCandidates = topicCandidates,
                    hostSize = hostSize,
                    onEvent = onEvent,
                )
            }
        }
    }
}

/**
 * One ranked row: the counted checkbox, count and percentage, the usage bar, then the word, which
 * opens its occurrences and shows the topic candidates found for it.
 */
@Composable
private fun WordUsageEntryRow(
    item: WordUsageRankedItem,
    label: String,
    labelWidth: Dp,
    numbersWidth: Dp,
    availableWidth: Dp,
    maxPercentage: Double,
    colors: InterfaceStyleColors,
    countStyle: TextStyle,
    percentageStyle: TextStyle,
    topicCandidates: WordUsageTopicCandidates?,
    hostSize: IntSize,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
) {
    // The word column fits the widest label but leaves the bar at least a quarter of the row.
    val widthBeforeBar = RowCheckboxWidth + numbersWidth + NumbersBarGap + UiDimensions.spaceSm * 3
    // For example, with 400 dp available the reserved bar width is max(96, 100) = 100 dp.
    val minBarWidth = maxOf(MinBarWidth, availableWidth * MinBarWidthFraction)
    // Worked case: 400 dp available, 120 dp before the bar and 100 dp reserved leave 180 dp, so a
    // 250 dp label plus margin is capped at 180 dp. The floor is applied last, so when the cap
    // drops below WordMargin the margin wins and the bar shrinks instead.
    val wordWidth = (labelWidth + WordMargin)
        .coerceAtMost(availableWidth - widthBeforeBar - minBarWidth)
        .coerceAtLeast(WordMargin)
    // spacedBy(spaceSm) puts three gaps between the four children (checkbox, numbers, bar, word),
    // which is why widthBeforeBar adds spaceSm × 3.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = UiDimensions.spaceDense),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is checked when the item is counted, the inverse of excluded; toggling it sends
        // the item key with the new counted value.
        SettingsCheckbox(
            checked = !item.excluded,
            onCheckedChange = { checked -> onEvent(WordUsageStatisticsUiEvent.ItemCountedChanged(item.key, checked)) },
        )
        // Counts and percentages are right-aligned in the shared fixed width, so their digits line
        // up down the list.
        Column(
            modifier = Modifier.width(numbersWidth),
            horizontalAlignment = Alignment.End,
        ) {
            // Excluded rows show their count in the ancillary color so they read as not counted.
            Text(
                text = item.count.toString(),
                style = countStyle,
                color = if (item.excluded) colors.ancillaryText else colors.foreground,
                maxLines = 1,
            )
            Text(
                text = item.percentageText,
                style = percentageStyle,
                color = colors.ancillaryText,
                maxLines = 1,
            )
        }
        // The bar takes the width left after the number and word columns; the largest
        // percentage fills it.
        BoxWithConstraints(modifier = Modifier.weight(1f).padding(start = NumbersBarGap)) {
            // Bar length is relative to the largest percentage, so 12.5 against a maximum of 25.0
            // draws half a bar; a zero maximum draws none.
            UsageBar(
                fraction = if (maxPercentage > 0.0) (item.percentage / maxPercentage).toFloat() else 0f,
                maxWidth = maxWidth,
                excluded = item.excluded,
            )
        }
        // Fixed-width word cell with its content aligned to the trailing edge, so every word ends
        // at the same position on the right.
        Box(
            modifier = Modifier.width(wordWidth),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The inner box wraps just the word, so the topic candidates dropdown is anchored to
            // the word itself rather than to the whole cell.
            Box(contentAlignment = Alignment.TopStart) {
                // Padding comes before clip and clickable, so the rounded click area covers only
                // the word text and not the margin to its left.
                Text(
                    text = label,
                    modifier = Modifier
                        .padding(start = WordMargin)
                        .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                        .clickable { onEvent(WordUsageStatisticsUiEvent.ItemClicked(item.key)) },
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (item.excluded) FontWeight.Normal else FontWeight.Bold,
                    color = if (item.excluded) colors.ancillaryText else colors.hyperlink,
                    textDecoration = TextDecoration.Underline,
                    textAlign = TextAlign.End,
                )
                // Only the row whose word the candidates were found for shows them, once loaded.
                if (topicCandidates != null && topicCandidates.itemKey == item.key && !topicCandidates.loading) {
                    // Only one row shows the dropdown: the one whose key matches the stored
                    // candidates, and only after loading has finished.
                    TopicCandidatesDropdown(hostSize, topicCandidates, onEvent)
                }
            }
        }
    }
}

/**
 * Draws one bar whose width is maxWidth × fraction. Both inputs are clamped first, so a negative
 * constraint or a fraction outside 0..1 cannot give a negative or overflowing width. Excluded
 * items use the separator color.
 */
@Composable
private fun UsageBar(
    fraction: Float,
    maxWidth: Dp,
    excluded: Boolean
) {
    val colors = interfaceStyleColors()
    val modifier = Modifier
    Box(
        modifier = modifier.width(maxWidth.coerceAtLeast(0.dp) * fraction.coerceIn(0f, 1f)).height(BarHeight).background(
            color = if (excluded) colors.separator else colors.primaryActionBackground,
            shape = RoundedCornerShape(UiDimensions.cornerRadiusSm)
        )
    )
}

/**
 * Shows the topic candidates found for a word. The popup is limited to two thirds of the host
 * width and half its height, each at least 1 px, so a zero-sized host still gives a valid bound.
 */
@Composable
private fun TopicCandidatesDropdown(
    hostSize: IntSize,
    candidates: WordUsageTopicCandidates,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
) {
    val density = LocalDensity.current
    val maxWidth = with(density) { (hostSize.width * 2 / 3).coerceAtLeast(1).toDp() }
    val maxHeight = with(density) { (hostSize.height / 2).coerceAtLeast(1).toDp() }
    // With no groups an empty dropdown is still shown, so the user gets a popup that sends
    // DismissTopicCandidates when it is dismissed.
    if (candidates.groups.isEmpty()) {
        InterfaceDropdownMenu(
            expanded = true,
            onDismissRequest = remember(onEvent) {
                { onEvent(WordUsageStatisticsUiEvent.DismissTopicCandidates) }
            },
            anchorPosition = InterfaceDropdownAnchorPosition.BELOW,
        ) {}
        // Stops here so the candidates screen is never built with an empty group list.
        return
    }
    // Only the candidate groups from state carry data into the request. Both callbacks are
    // remembered per onEvent, and a selection goes through pickTopicCandidate, which forwards the
    // module and topic but not the new-tab flag.
    DictionaryTopicCandidatesScreen(
        request =
            DictionaryTopicCandidatesRequest(
                windowId = "",
                queryLabel = "",
                groups = candidates.groups,
            ),
        onDismiss =
            remember(onEvent) {
                { onEvent(WordUsageStatisticsUiEvent.DismissTopicCandidates) }
            },
        onSelect =
            remember(onEvent) {
                { moduleAbbreviation: String, topic: String, openInNewTab: Boolean ->
                    pickTopicCandidate(onEvent, moduleAbbreviation, topic, openInNewTab)
                }
            },
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        controlPanelPlacement = ControlPanelPlacement.TOP,
    )
}

/**
 * Picks the explanation by percentage base first, then by source; only the all-occurrences base
 * tells Strong numbers apart from words. Every branch passes baseOccurrences, the total that
 * percentages are taken of.
 */
@Composable
private fun explanationText(
    source: WordUsageSource,
    base: WordUsagePercentageBase,
    ranking: WordUsageRanking,
): String =
    when (base) {
        WordUsagePercentageBase.ALL_OCCURRENCES ->
            when (source) {
                WordUsageSource.STRONG_NUMBERS -> {
                    stringResource(
                        Res.string.word_usage_statistics_explanation_all_strong_numbers,
                        ranking.baseOccurrences.toString(),
                    )
                }
                WordUsageSource.TRANSLATION_WORDS ->
                    stringResource(
                        Res.string.word_usage_statistics_explanation_all_words,
                        ranking.baseOccurrences.toString(),
                    )
            }
        WordUsagePercentageBase.LISTED_ITEMS ->
            stringResource(
                Res.string.word_usage_statistics_explanation_listed,
                ranking.baseOccurrences.toString(),
            )
    }

/**
 * Footnote giving how many items were excluded and how many occurrences they held; the screen
 * calls it only when excludedItems is above zero.
 */
@Composable
private fun excludedText(ranking: WordUsageRanking): String =
    stringResource(
        Res.string.word_usage_statistics_excluded,
        ranking.excludedItems.toString(),
        ranking.excludedOccurrences.toString(),
    )

/**
 * Describes the chosen book set for both the screen and the shared text: the set's title, plus a
 * summary of book abbreviations when that adds information.
 */
@Composable
private fun booksText(
    state: WordUsageStatisticsState,
    customBookSets: List<CustomBookSet>,
): String {
    val title = bookSetSelectionTitle(state.bookSet, customBookSets)
    // The summary is remembered against the inputs it reads. A selection that normalizes to the
    // entire Bible gets an empty summary, so only its title is shown.
    val summary =
        remember(state.bookSet, customBookSets, state.currentBookNumber, state.bookInfos) {
            if (state.bookSet.normalized().preset == BookSetPreset.ENTIRE_BIBLE) {
                ""
            } else {
                // A null result from the resolver becomes an empty summary through orEmpty.
                // Abbreviations come from bookInfos, and a book missing from that list gives null
                // to abbreviationSummary.
                BookSetResolver
                    .resolveBookNumbersOrUnfiltered(
                        selection = state.bookSet,
                        customBookSets = customBookSets,
                        currentBookNumber = state.currentBookNumber,
                    )?.let { numbers ->
                        val abbreviations = state.bookInfos.associate { it.bookNumber to it.abbreviation }
                        BookSetResolver.abbreviationSummary(
                            bookNumbers = numbers,
                            abbreviationForBook = { abbreviations[it] },
                        )
                    }
                    .orEmpty()
            }
        }
    // With title "Gospels" and summary "Mt–Jn" this gives "Gospels (Mt–Jn)"; a blank summary, or
    // one equal to the title, leaves the title alone.
    val bookText =
        if (summary.isBlank() || summary == title) {
            title
        } else {
            "$title ($summary)"
        }
    // The result is wrapped in the books format string, so callers get the full sentence rather
    // than the bare title.
    return stringResource(Res.string.word_usage_statistics_share_books, bookText)
}

/**
 * Builds the shared text: title, books, explanation, a blank line, then one line per listed item.
 * Counts are right-aligned to the widest count and percentages are padded to six characters, with
 * two spaces between columns; for counts 1234 and 56 the second line starts "  56". It reads
 * listedItems, while the on-screen list shows items.
 */
private fun shareText(
    title: String,
    booksText: String,
    explanation: String,
    ranking: WordUsageRanking,
    itemLabel: (WordUsageRankedItem) -> String,
): String =
    buildString {
        appendLine(title)
        appendLine(booksText)
        appendLine(explanation)
        appendLine()
        // An empty listedItems gives width 0, so padStart leaves counts unchanged and no item
        // lines are written.
        val countWidth = ranking.listedItems.maxOfOrNull { it.count.toString().length } ?: 0
        ranking.listedItems.forEach { item ->
            append(item.count.toString().padStart(countWidth))
            append("  ")
            append(item.percentageText.padStart(6))
            append("  ")
            append(itemLabel(item))
            appendLine()
        }
    }.trimEnd()

/**
 * Same rule as the itemLabel lambda in WordUsageStatisticsScreen: Strong numbers go through
 * strongNumberLabel and words are shown as they are.
 */
private fun rankedItemLabel(
    source: WordUsageSource,
    item: WordUsageRankedItem,
    strongNumberLabel: (String) -> String
): String = if (source == WordUsageSource.STRONG_NUMBERS) strongNumberLabel(item.key) else item.key

/**
 * Header built on TaskDialogTitleHeader, whose close action sends the same Dismiss event as the
 * screen's Close button.
 */
@Composable
private fun WordUsageTitleHeader(
    title: String,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit
) {
    TaskDialogTitleHeader(
        title,
        { onEvent(WordUsageStatisticsUiEvent.Dismiss) },
    )
}

/**
 * Wraps a module choice in a ModuleSelected event for onEvent.
 */
private fun onModuleSelected(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    moduleName: String,
) {
    onEvent(WordUsageStatisticsUiEvent.ModuleSelected(moduleName))
}

/**
 * Wraps the word form normalization switch in its event.
 */
private fun onNormalizeWordFormsChanged(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    enabled: Boolean,
) {
    onEvent(WordUsageStatisticsUiEvent.NormalizeWordFormsChanged(enabled))
}

/**
 * Wraps the function word switch in its event.
 */
private fun onIgnoreFunctionWordsChanged(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    ignored: Boolean,
) {
    onEvent(WordUsageStatisticsUiEvent.IgnoreFunctionWordsChanged(ignored))
}

/**
 * Wraps the show-excluded switch in its event.
 */
private fun onShowExcludedChanged(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    showExcluded: Boolean,
) {
    onEvent(WordUsageStatisticsUiEvent.ShowExcludedChanged(showExcluded))
}

// Dialog content: module selector, book set chip, share/stop button, source and option switches,
// percentage base choice, top stepper, explanation texts and the result area.
@Composable
private fun ColumnScope.WordUsageStatisticsContent(
    state: WordUsageStatisticsState,
    processing: Boolean,
    source: WordUsageSource,
    colors: InterfaceStyleColors,
    ranking: WordUsageRanking?,
    itemLabel: (WordUsageRankedItem) -> String,
    explanation: String?,
    excludedText: String?,
    shareTitle: String,
    booksText: String,
    customBookSets: List<CustomBookSet>,
    hostSize: IntSize,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    onShare: (title: String, text: String) -> Unit,
) {
    // Only the controls sit in this spaced column; the explanation texts and the result area
    // follow directly in the outer ColumnScope, so the result area can take weight.
    Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg)) {
        // Selecting a module sends ModuleSelected with the chosen abbreviation.
        WordUsageStatisticsModuleComboBox(
            selectedAbbreviation = state.moduleAbbreviation,
            modules = state.availableModules,
            onModuleSelected = { onEvent(WordUsageStatisticsUiEvent.ModuleSelected(it)) },
        )
        // The chip takes the remaining width and is disabled while processing, so the book set
        // cannot change during a run.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BookSetSelectionChip(
                selection = state.bookSet,
                customBookSets = customBookSets,
                currentBookNumber = state.currentBookNumber,
                books = state.bookInfos,
                onOpenSelector = { onEvent(WordUsageStatisticsUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.SELECTOR)) },
                onOpenIndividualBooks = { onEvent(WordUsageStatisticsUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.INDIVIDUAL)) },
                modifier = Modifier.weight(1f),
                enabled = !processing,
            )
            // One button serves as stop and share: while processing it sends Stop, otherwise it
            // shares when a ranking exists. It is enabled while processing or when the ranking has
            // items. The shared explanation joins the explanation and excluded footnote with a
            // newline, dropping whichever is null.
            SquareIconButton(
                imageVector = if (processing) FenvoVanIcons.bibleSearchCancel else FenvoVanIcons.share,
                contentDescription = stringResource(
                    if (processing) Res.string.word_usage_statistics_stop_cd else Res.string.word_usage_statistics_share_cd,
                ),
                onClick = {
                    if (processing) {
                        onEvent(WordUsageStatisticsUiEvent.Stop)
                    } else {
                        ranking?.let { data ->
                            onShare(
                                shareTitle,
                                shareText(
                                    title = shareTitle,
                                    booksText = booksText,
                                    explanation = listOfNotNull(explanation, excludedText).joinToString("\n"),
                                    ranking = data,
                                    itemLabel = itemLabel,
                                ),
                            )
                        }
                    }
                },
                enabled = processing || ranking?.items?.isNotEmpty() == true,
                tint = colors.foreground,
            )
        }
        // Both source radios are enabled only when not processing and when Strong numbers are
        // available, and each sends SourceSelected with its own source.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            SettingsRadioRow(
                selected = source == WordUsageSource.STRONG_NUMBERS,
                label = stringResource(Res.string.word_usage_statistics_strong_numbers),
                onClick = { onEvent(WordUsageStatisticsUiEvent.SourceSelected(WordUsageSource.STRONG_NUMBERS)) },
                enabled = !processing && state.strongNumbersAvailable,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyMedium,
            )
            SettingsRadioRow(
                selected = source == WordUsageSource.TRANSLATION_WORDS,
                label = stringResource(Res.string.word_usage_statistics_translation_words),
                onClick = { onEvent(WordUsageStatisticsUiEvent.SourceSelected(WordUsageSource.TRANSLATION_WORDS)) },
                enabled = !processing && state.strongNumbersAvailable,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyMedium,
            )
        }
        // The switch shows on only when the option is set and word forms are known; when they are
        // not known it is shown off and disabled, and no event is sent.
        SettingsSwitchRow(
            checked = state.normalizeWordForms && state.wordFormsKnown,
            label = stringResource(Res.string.word_usage_statistics_normalize_word_forms),
            onCheckedChange = { checked -> onEvent(WordUsageStatisticsUiEvent.NormalizeWordFormsChanged(checked)) },
            enabled = !processing && state.wordFormsKnown,
            textStyle = MaterialTheme.typography.bodyMedium,
        )
        // Same pattern as the word forms switch: shown on only when the function word list is
        // known and the option is set.
        SettingsSwitchRow(
            checked = state.ignoreFunctionWords && state.functionWordsKnown,
            label = stringResource(Res.string.word_usage_statistics_ignore_function_words),
            onCheckedChange = { checked -> onEvent(WordUsageStatisticsUiEvent.IgnoreFunctionWordsChanged(checked)) },
            enabled = !processing && state.functionWordsKnown,
            textStyle = MaterialTheme.typography.bodyMedium,
        )
        // Unlike the two switches above, this one depends only on the processing flag.
        SettingsSwitchRow(
            checked = state.showExcluded,
            label = stringResource(Res.string.word_usage_statistics_show_excluded),
            onCheckedChange = { checked -> onEvent(WordUsageStatisticsUiEvent.ShowExcludedChanged(checked)) },
            enabled = !processing,
            textStyle = MaterialTheme.typography.bodyMedium,
        )
        // Percentage base choice; the label dims while processing, matching the disabled radios
        // next to it.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            Text(
                text = stringResource(Res.string.word_usage_statistics_percentage_of),
                color = if (processing) colors.ancillaryText else colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
            SettingsRadioRow(
                selected = state.percentageBase == WordUsagePercentageBase.ALL_OCCURRENCES,
                label = stringResource(Res.string.word_usage_statistics_percentage_of_all),
                onClick = { onEvent(WordUsageStatisticsUiEvent.PercentageBaseSelected(WordUsagePercentageBase.ALL_OCCURRENCES)) },
                enabled = !processing,
                textStyle = MaterialTheme.typography.bodyMedium,
                expandHorizontally = false,
            )
            SettingsRadioRow(
                selected = state.percentageBase == WordUsagePercentageBase.LISTED_ITEMS,
                label = stringResource(Res.string.word_usage_statistics_percentage_of_listed),
                onClick = { onEvent(WordUsageStatisticsUiEvent.PercentageBaseSelected(WordUsagePercentageBase.LISTED_ITEMS)) },
                enabled = !processing,
                textStyle = MaterialTheme.typography.bodyMedium,
                expandHorizontally = false,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            Text(
                text = stringResource(Res.string.word_usage_statistics_top),
                color = if (processing) colors.ancillaryText else colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Top value stepper kept within 1..50: decrement is disabled at 1 and increment at 50,
            // and each click sends state.top ± 1.
            StepperValueControls(
                valueText = state.top.toString(),
                onDecrement = { onEvent(WordUsageStatisticsUiEvent.TopChanged(state.top - 1)) },
                onIncrement = { onEvent(WordUsageStatisticsUiEvent.TopChanged(state.top + 1)) },
                canDecrement = !processing && state.top > 1,
                canIncrement = !processing && state.top < 50,
                modifier = Modifier.width(UiDimensions.iconButtonSize),
            )
            // The spacer pushes the Strong numbers display button to the trailing edge; that
            // button appears only for the Strong numbers source.
            Spacer(modifier = Modifier.weight(1f))
            if (source == WordUsageSource.STRONG_NUMBERS) {
                SecondaryActionButton(
                    onClick = { onEvent(WordUsageStatisticsUiEvent.OpenStrongNumberShowingSettings) },
                    enabled = !processing,
                    text = {
                        Text(
                            text = stringResource(Res.string.word_usage_statistics_show_strongs),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
            }
        }
    }
    // The explanation block is hidden while processing, since the old ranking's explanation may no
    // longer match the run in progress.
    if (explanation != null && !processing) {
        Text(
            text = explanation,
            modifier = Modifier.padding(top = UiDimensions.spaceLg),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
        // Shown only when the screen built a footnote, that is, when some items were excluded.
        excludedText?.let { text ->
            Text(
                text = text,
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Tells the user why the ignore-function-words switch is unavailable.
        if (!state.functionWordsKnown) {
            Text(
                text = stringResource(Res.string.word_usage_statistics_no_function_words_list),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // For translation words, notes how words were counted: with no dictionary they are as
        // written, with normalization they are merged using that dictionary, and otherwise they
        // are not normalized.
        if (source == WordUsageSource.TRANSLATION_WORDS) {
            val dictionary = state.statistics?.wordFormsDictionaryAbbreviation
            Text(
                text = when {
                    dictionary == null -> stringResource(Res.string.word_usage_statistics_words_as_written)
                    state.wordsNormalized -> stringResource(Res.string.word_usage_statistics_words_merged, dictionary)
                    else -> stringResource(Res.string.word_usage_statistics_words_not_normalized)
                },
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // weight(1f) gives the result area all the height left under the controls and explanations.
    Box(
        modifier = Modifier.weight(1f).fillMaxWidth().padding(top = UiDimensions.spaceSm),
        contentAlignment = Alignment.TopStart,
    ) {
        val progress = state.progress
        // The order of checks matters: progress is checked first, so a run in progress shows its
        // progress even while an older ranking exists; then a missing ranking shows the stopped
        // message, and an empty one shows no results.
        when {
            progress != null -> ProgressPane(progress, Modifier.align(Alignment.Center))
            ranking == null -> Text(
                text = stringResource(Res.string.word_usage_statistics_stopped),
                modifier = Modifier.align(Alignment.Center),
                color = colors.ancillaryText,
                textAlign = TextAlign.Center,
            )
            ranking.items.isEmpty() -> EmptyListMessage(
                text = stringResource(Res.string.word_usage_statistics_no_results),
                modifier = Modifier.align(Alignment.Center),
                textAlign = TextAlign.Center,
            )
            else -> ItemsList(
                hostSize = hostSize,
                ranking = ranking,
                itemLabel = itemLabel,
                topicCandidates = state.topicCandidates,
                onEvent = onEvent,
            )
        }
    }
}

/**
 * Forwards the chosen module and topic as TopicCandidatePicked; the Boolean parameter is not part
 * of the event.
 */
private fun pickTopicCandidate(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    moduleAbbreviation: String,
    topic: String,
    ignored: Boolean,
) = onEvent(
    WordUsageStatisticsUiEvent.TopicCandidatePicked(moduleAbbreviation, topic),
)

/**
 * Looks up a book abbreviation by book number; a number missing from the map gives null.
 */
private fun abbreviationFor(
    abbreviationByNumber: Map<Int, String>,
    number: Int,
): String? = abbreviationByNumber[number]
