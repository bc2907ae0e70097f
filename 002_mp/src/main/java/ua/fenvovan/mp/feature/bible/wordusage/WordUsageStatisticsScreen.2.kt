package ua.fenvovan.mp.feature.bible.wordusage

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRankedItem
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRanking

@Composable
private fun ItemsList(
    hostSize: IntSize,
    ranking: WordUsageRanking,
    itemLabel: (WordUsageRankedItem) -> String,
    topicCandidates: WordUsageTopicCandidates,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit
) {
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    val countStyle = MaterialTheme.typography.bodyMedium
    val percentageStyle = MaterialTheme.typography.bodySmall
    val textMeasurer = rememberTextMeasurer()
    // Width that fits both the widest count and the widest possible percentage
    val numbersWidth = remember(textMeasurer, countStyle, percentageStyle, density, ranking.items) {
        // With no items this falls back to 0, and the percentage sample alone sets the width.
        val widestCount = ranking.items.maxOfOrNull { textMeasurer.measure(it.count.toString(), countStyle).size.width } ?: 0
        // Sized from a fixed sample rather than real values because "100.0%" is taken as the
        // widest a percentage string can be, so the column never reflows when percentages change.
        val widestPercentage = textMeasurer.measure("100.0%", percentageStyle).size.width
        with(density) { maxOf(widestCount, widestPercentage).toDp() }
    }
    val labelStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
    // Kept as a list so it can key the measurement below, which reruns only when some label text
    // changes.
    val labels = ranking.items.map { item -> itemLabel(item) }
    // All rows share the widest label width so the bars line up in one column; an empty ranking
    // gives 0.dp.
    val widestLabelWidth = remember(textMeasurer, labelStyle, density, labels) {
        labels.maxOfOrNull { label -> textMeasurer.measure(label, labelStyle).size.width }
            ?.let { with(density) { it.toDp() } } ?: 0.dp
    }
    val maxPercentage = ranking.maxPercentage
    val listState = rememberLazyListState()
    // Gives each row the list's measured maxWidth as its available width.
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

@Composable
private fun UsageBar(
    fraction: Float,
    maxWidth: Dp,
    excluded: Boolean
) {
    val colors = interfaceStyleColors()
    val modifier = Modifier
    // Width is never negative or past maxWidth: with maxWidth 200.dp, fraction 1.3 gives 200.dp
    // and -0.2 gives 0.dp.
    Box(
        modifier = modifier.width(maxWidth.coerceAtLeast(0.dp) * fraction.coerceIn(0f, 1f)).height(BarHeight).background(
            color = if (excluded) colors.separator else colors.primaryActionBackground,
            shape = RoundedCornerShape(UiDimensions.cornerRadiusSm)
        )
    )
}
