package ua.fenvovan.mp.feature.bible.wordusage

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRankedItem
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRanking

/**
 * Parts of the row width that come before the usage bar: the checkbox and the
 * gap between the count columns and the bar.
 */
private val RowCheckboxWidth = 0.dp
internal val NumbersBarGap = 0.dp

/** Breathing room added around each word beyond the measured maximum. */
internal val WordMargin = 0.dp

/**
 * Lower bound for the usage bar's width; a quarter of the list width is used
 * instead when that is larger.
 */
private val MinBarWidth = 0.dp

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
    // Keys must be unique within ranking.items, because LazyColumn rejects duplicate keys. Stable
    // keys let row state and scroll position follow an entry when the ranking is reordered.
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
    val listWidth = maxWidth

    // Everything in the row except the word and the bar. The three spaceSm gaps separate the row's
    // columns. For a 400.dp list, the bar below keeps at least 100.dp unless MinBarWidth is
    // larger. Because coerceAtLeast runs last, WordMargin wins when the list is too narrow for
    // both, and the row may then overflow.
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

    // The rows are rebuilt only when one of these keys changes, so every value that addRankedItems
    // reads must be listed here. widestLabelWidth is covered through wordWidth, which is derived
    // from it.
    val content = remember(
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

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        content = content,
    )
    // This is placed after the LazyColumn so it draws on top of the list. It shares listState so
    // its thumb tracks the list's scroll.
    LazyListScrollBar(
        lazyListState = listState,
    )
}

/**
 * Menu content with a single item that dismisses the topic candidates.
 */
@Composable
private fun TopicCandidatesDropdownContent(onEvent: (WordUsageStatisticsUiEvent) -> Unit) {
    // Keeps the same click lambda across recompositions until onEvent changes.
    val dismiss = remember(onEvent) {
        { onEvent(WordUsageStatisticsUiEvent.DismissTopicCandidates) }
    }
    InterfaceDropdownMenuItem(
        text = {
            TopicCandidatesLabel()
        },
        onClick = dismiss,
    )
}

private fun pickTopicCandidate(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    moduleAbbreviation: String,
    topic: String,
    ignored: Boolean,
) = onEvent(
    WordUsageStatisticsUiEvent.TopicCandidatePicked(moduleAbbreviation, topic),
)

/**
 * Returns null when no abbreviation is mapped to the number.
 */
private fun abbreviationFor(
    abbreviationByNumber: Map<Int, String>,
    number: Int,
): String? = abbreviationByNumber[number]
