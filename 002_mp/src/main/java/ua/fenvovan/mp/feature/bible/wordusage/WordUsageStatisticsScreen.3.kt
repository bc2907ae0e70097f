package ua.fenvovan.mp.feature.bible.wordusage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.domain.bible.wordusage.WordUsagePercentageBase
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRankedItem
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRanking
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bookset.bookSetSelectionTitle
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesScreen
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_excluded
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_explanation_all_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_explanation_all_words
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_explanation_listed
import ua.fenvovan.mp.shared.generated.resources.word_usage_statistics_share_books

@Composable
private fun TopicCandidatesDropdown(
    hostSize: IntSize,
    candidates: WordUsageTopicCandidates,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
) {
    val density = LocalDensity.current
    // coerceAtLeast(1) keeps the limit positive while the host still measures zero. For example, a
    // 900×0 host gives limits of 600 and 1 px.
    val maxWidth = with(density) { (hostSize.width * 2 / 3).coerceAtLeast(1).toDp() }
    val maxHeight = with(density) { (hostSize.height / 2).coerceAtLeast(1).toDp() }
    // With no candidate groups, an empty menu is still shown expanded, so dismissing it still
    // sends DismissTopicCandidates.
    if (candidates.groups.isEmpty()) {
        InterfaceDropdownMenu(
            expanded = true,
            onDismissRequest = remember(onEvent) {
                { onEvent(WordUsageStatisticsUiEvent.DismissTopicCandidates) }
            },
            anchorPosition = InterfaceDropdownAnchorPosition.BELOW,
        ) {}
        return
    }
    // The request title is empty. The openInNewTab flag from the link is passed on as
    // openInNewBook.
    DictionaryTopicCandidatesScreen(
        request =
            DictionaryTopicCandidatesRequest(
                title = "",
                itemKey = candidates.itemKey,
                groups = candidates.groups,
            ),
        onDismiss =
            remember(onEvent) {
                { onEvent(WordUsageStatisticsUiEvent.DismissTopicCandidates) }
            },
        onLinkClick =
            remember(onEvent) {
                { moduleAbbreviation: String, topic: String, openInNewTab: Boolean ->
                    onEvent(
                        WordUsageStatisticsUiEvent.OpenDictionaryTopic(
                            moduleAbbreviation = moduleAbbreviation,
                            topic = topic,
                            openInNewBook = openInNewTab,
                        ),
                    )
                }
            },
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        placement = ControlPanelPlacement.TOP,
    )
}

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

@Composable
private fun excludedText(ranking: WordUsageRanking): String =
    stringResource(
        Res.string.word_usage_statistics_excluded,
        ranking.excludedItems.toString(),
        ranking.excludedOccurrences.toString(),
    )

@Composable
private fun booksText(
    state: WordUsageStatisticsState,
    customBookSets: List<CustomBookSet>,
): String {
    val title = bookSetSelectionTitle(state.bookSet, customBookSets)
    // This is recomputed only when the book set, custom sets, current book or book infos change.
    val summary =
        remember(state.bookSet, customBookSets, state.currentBookNumber, state.bookInfos) {
            // The entire-Bible preset gets no summary, so only the title is shown.
            if (state.bookSet.normalized().preset == BookSetPreset.ENTIRE_BIBLE) {
                ""
            } else {
                // A null resolution falls through to orEmpty, which also leaves only the title.
                BookSetResolver
                    .resolveBookNumbersOrUnfiltered(
                        selection = state.bookSet,
                        customBookSets = customBookSets,
                        currentBookNumber = state.currentBookNumber,
                    )?.let { numbers ->
                        val abbreviations = state.bookInfos.associate { it.bookNumber to it.abbreviation }
                        // Book numbers missing from bookInfos map to a null abbreviation.
                        BookSetResolver.abbreviationSummary(
                            bookNumbers = numbers,
                            abbreviationForBookNumber = { abbreviations[it] },
                        )
                    }
                    .orEmpty()
            }
        }
    val bookText =
        if (summary.isBlank() || summary == title) {
            title
        } else {
            "$title ($summary)"
        }
    return stringResource(Res.string.word_usage_statistics_share_books, bookText)
}

/**
 * The result is a plain-text table, one line per listed item. trimEnd drops the final newline, and
 * when the list is empty it also drops the blank line after the explanation.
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
        // Counts are right-aligned to the widest one. For example, counts 7 and 1234 give width 4
        // and the line "   7". An empty list gives 0, meaning no padding.
        val countWidth = ranking.listedItems.maxOfOrNull { it.count.toString().length } ?: 0
        ranking.listedItems.forEach { item ->
            append(item.count.toString().padStart(countWidth))
            append("  ")
            // Percentages are right-aligned to 6 characters so the labels start in one column.
            append(item.percentageText.padStart(6))
            append("  ")
            append(itemLabel(item))
            appendLine()
        }
    }.trimEnd()
