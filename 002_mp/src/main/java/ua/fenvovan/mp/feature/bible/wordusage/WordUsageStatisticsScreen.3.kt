/*
 * Renders the ranked word usage list as a scrollable column, and supplies a one-item menu that
 * dismisses topic candidates. ItemsListContent takes the width its box constraints allow and
 * splits it between the fixed columns, a word column sized to the widest label, and a usage bar.
 * It then hands these sizes to addRankedItems, which emits one RankedItemRow per entry of the
 * ranking. The column and its scroll bar share one LazyListState owned by the caller, so the
 * caller's state decides the scroll position both of them show. TopicCandidatesDropdownContent
 * does not touch the list and only forwards a dismiss event through onEvent.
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

// Uncalled decompiled helpers of another version (rows through RankedItemRow and TopicCandidatesLabel,
// declared nowhere), moved out of WordUsageStatisticsScreen.kt.

private fun rankedItemKey(item: WordUsageRankedItem): Any = item.key

/**
 * Adds a row for every ranked entry, keyed by the entry's key.
 */
private fun LazyListScope.addRankedItems(
    ranking: WordUsageRanking,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    numbersWidth: Dp,
    wordWidth: Dp,
    colors: InterfaceStyleColors,
    countStyle: TextStyle,
    percentageStyle: TextStyle,
    maxPercentage: Double,
    listWidth: Dp,
    itemLabel: (WordUsageRankedItem) -> String,
    topicCandidates: WordUsageTopicCandidates,
    hostSize: DpSize,
) {
    // Each row is keyed by rankedItemKey, so Compose follows an entry by its key rather than by
    // its index when the ranking reorders or changes. The keys must be unique within
    // ranking.items, because LazyColumn rejects a key used twice. Every layout value is passed
    // through unchanged, so all rows share one word width, one list width and one maxPercentage.
    items(
        ranking.items,
        key = { item -> rankedItemKey(item) },
    ) { item ->
        RankedItemRow(
            item = item,
            onEvent = onEvent,
            colors = colors,
            countStyle = countStyle,
            percentageStyle = percentageStyle,
            maxPercentage = maxPercentage,
            listWidth = listWidth,
            wordWidth = wordWidth,
            numbersWidth = numbersWidth,
            itemLabel = itemLabel,
            topicCandidates = topicCandidates,
            hostSize = hostSize,
        )
    }
}

/**
 * Lays out the list inside the caller's BoxWithConstraints, whose receiver supplies maxWidth.
 * widestLabelWidth is only used to derive wordWidth and is not a remember key itself.
 */
@Composable
private fun BoxWithConstraintsScope.ItemsListContent(
    ranking: WordUsageRanking,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    numbersWidth: Dp,
    widestLabelWidth: Dp,
    colors: InterfaceStyleColors,
    countStyle: TextStyle,
    percentageStyle: TextStyle,
    maxPercentage: Double,
    itemLabel: (WordUsageRankedItem) -> String,
    topicCandidates: WordUsageTopicCandidates,
    hostSize: DpSize,
    listState: LazyListState,
) {
    // The full width allowed by the box constraints is the budget shared by the checkbox, numbers,
    // word and bar columns, and each row also receives it.
    val listWidth = maxWidth

    // This is the fixed width to the left of the bar: checkbox, numbers column, the gap after it
    // and three small spacings; it does not depend on the word. Example with made-up sizes: for a
    // 400 dp list, minBarWidth is at least 100 dp. If this fixed part were 150 dp, the word cap
    // would be 150 dp, so a 200 dp label plus its margin is cut to 150 dp. Because coerceAtLeast
    // runs last, WordMargin wins on very narrow lists, even if the bar then gets less than
    // minBarWidth.
    val widthBeforeBar = RowCheckboxWidth +
        numbersWidth + NumbersBarGap +
        UiDimensions.spaceSm * 3

    // Keep at least this much width for the usage bar, however long the word is.
    val minBarWidth = maxOf(MinBarWidth, listWidth * 0.25f)

    // Size the word column to the widest label, leaving the bar at least
    // `minBarWidth` and the word at least `WordMargin`.
    val wordWidth = (widestLabelWidth + WordMargin)
        .coerceAtMost(listWidth - widthBeforeBar - minBarWidth)
        .coerceAtLeast(WordMargin)

    // The row-building lambda is remembered against every value it captures, so recompositions
    // with equal inputs hand LazyColumn the same lambda instance. Capturing a new value without
    // adding it as a key would leave rows built from a stale value. wordWidth stands in for
    // widestLabelWidth here. An onEvent or itemLabel recreated on every call makes the keys differ
    // and rebuilds the lambda each time.
    val content: LazyListScope.() -> Unit = remember(
        ranking,
        onEvent,
        numbersWidth,
        colors,
        countStyle,
        percentageStyle,
        maxPercentage,
        listWidth,
        wordWidth,
        itemLabel,
        topicCandidates,
        hostSize,
    ) {
        {
            // This runs in LazyListScope when the column collects its content; it only registers
            // the items, and rows are composed as they come into view.
            addRankedItems(
                ranking = ranking,
                onEvent = onEvent,
                numbersWidth = numbersWidth,
                wordWidth = wordWidth,
                colors = colors,
                countStyle = countStyle,
                percentageStyle = percentageStyle,
                maxPercentage = maxPercentage,
                listWidth = listWidth,
                itemLabel = itemLabel,
                topicCandidates = topicCandidates,
                hostSize = hostSize,
            )
        }
    }

    // The column fills the box, so the box's height, not the number of rows, bounds the list, and
    // the rows scroll through listState.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        content = content,
    )
    // The scroll bar is declared after the column in the same box, so it is drawn above it.
    // Reading the same listState keeps its position in step with the rows.
    LazyListScrollBar(
        state = listState,
    )
}

/**
 * Menu content with a single item that dismisses the topic candidates.
 */
@Composable
private fun TopicCandidatesDropdownContent(onEvent: (WordUsageStatisticsUiEvent) -> Unit) {
    // Remembering the dismiss lambda per onEvent keeps the click handler's identity stable across
    // recompositions, as long as the caller passes the same onEvent.
    val dismiss = remember(onEvent) {
        { onEvent(WordUsageStatisticsUiEvent.DismissTopicCandidates) }
    }
    // Selecting the single item only sends DismissTopicCandidates through onEvent; this function
    // holds no menu or candidate state of its own.
    InterfaceDropdownMenuItem(
        text = {
            TopicCandidatesLabel()
        },
        onClick = dismiss,
    )
}
