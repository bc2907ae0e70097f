package ua.fenvovan.mp.feature.bible.wordusage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.StepperValueControls
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.domain.bible.wordusage.WordUsagePercentageBase
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRankedItem
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRanking
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart
import ua.fenvovan.mp.shared.generated.resources.Res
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
    customBookSets: List<BookSetSelection>,
    hostSize: DpSize,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    onShare: (title: String, text: String) -> Unit,
) {
    // Spacing applies only between the controls; the notes below sit outside this column, and only
    // the first note gets top padding.
    Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceLg)) {
        WordUsageStatisticsModuleComboBox(
            selectedAbbreviation = state.moduleAbbreviation,
            modules = state.availableModules,
            onSelected = { onEvent(WordUsageStatisticsUiEvent.ModuleSelected(it)) },
        )
        // The chip takes the remaining width so the fixed-size button stays at the row's end.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BookSetSelectionChip(
                bookSetSelection = state.bookSet,
                customBookSets = customBookSets,
                currentBookNumber = state.currentBookNumber,
                bookInfos = state.bookInfos,
                onSelectBooks = { onEvent(WordUsageStatisticsUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.SELECTOR)) },
                onSelectChapters = { onEvent(WordUsageStatisticsUiEvent.OpenBookSetFlow(BookSetSelectionFlowStart.INDIVIDUAL)) },
                modifier = Modifier.weight(1f),
                enabled = !processing,
            )
            // The same button stops a running computation or shares the result. While processing
            // it is always enabled so it can stop; otherwise it is enabled only when a ranking
            // exists and has at least one item.
            SquareIconButton(
                imageVector = if (processing) FenvoVanIcons.bibleSearchCancel else FenvoVanIcons.share,
                contentDescription = stringResource(
                    if (processing) Res.string.word_usage_statistics_stop_cd else Res.string.word_usage_statistics_share_cd,
                ),
                onClick = {
                    if (processing) {
                        onEvent(WordUsageStatisticsUiEvent.Stop)
                    } else {
                        // With no ranking the share click does nothing. Explanation and
                        // excluded-words text are joined by a newline, and a null one is dropped,
                        // so with only the explanation there is no trailing newline.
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
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            SettingsRadioRow(
                selected = source == WordUsageSource.STRONG_NUMBERS,
                title = stringResource(Res.string.word_usage_statistics_strong_numbers),
                onSelected = { onEvent(WordUsageStatisticsUiEvent.SourceSelected(WordUsageSource.STRONG_NUMBERS)) },
                enabled = !processing && state.strongNumbersAvailable,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyMedium,
                horizontalPadding = 0.dp,
            )
            // Uses the same enabled condition as the Strong-number option, so when Strong numbers
            // are unavailable neither source can be switched.
            SettingsRadioRow(
                selected = source == WordUsageSource.TRANSLATION_WORDS,
                title = stringResource(Res.string.word_usage_statistics_translation_words),
                onSelected = { onEvent(WordUsageStatisticsUiEvent.SourceSelected(WordUsageSource.TRANSLATION_WORDS)) },
                enabled = !processing && state.strongNumbersAvailable,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyMedium,
                horizontalPadding = 0.dp,
            )
        }
        // Shown unchecked whenever word forms are unknown, even if the stored preference is on, so
        // a disabled switch never looks active.
        SettingsSwitchRow(
            checked = state.normalizeWordForms && state.wordFormsKnown,
            title = stringResource(Res.string.word_usage_statistics_normalize_word_forms),
            onCheckedChange = { checked -> onEvent(WordUsageStatisticsUiEvent.NormalizeWordFormsChanged(checked)) },
            enabled = !processing && state.wordFormsKnown,
            textStyle = MaterialTheme.typography.bodyMedium,
            horizontalPadding = 0.dp,
        )
        // Same rule as word-form normalization: the stored flag only shows as on while a
        // function-word list is known.
        SettingsSwitchRow(
            checked = state.ignoreFunctionWords && state.functionWordsKnown,
            title = stringResource(Res.string.word_usage_statistics_ignore_function_words),
            onCheckedChange = { checked -> onEvent(WordUsageStatisticsUiEvent.IgnoreFunctionWordsChanged(checked)) },
            enabled = !processing && state.functionWordsKnown,
            textStyle = MaterialTheme.typography.bodyMedium,
            horizontalPadding = 0.dp,
        )
        SettingsSwitchRow(
            checked = state.showExcluded,
            title = stringResource(Res.string.word_usage_statistics_show_excluded),
            onCheckedChange = { checked -> onEvent(WordUsageStatisticsUiEvent.ShowExcludedChanged(checked)) },
            enabled = !processing,
            textStyle = MaterialTheme.typography.bodyMedium,
            horizontalPadding = 0.dp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
        ) {
            // Text has no enabled state, so the label is dimmed by color while processing to match
            // the disabled controls beside it.
            Text(
                text = stringResource(Res.string.word_usage_statistics_percentage_of),
                color = if (processing) colors.ancillaryText else colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
            SettingsRadioRow(
                selected = state.percentageBase == WordUsagePercentageBase.ALL_OCCURRENCES,
                title = stringResource(Res.string.word_usage_statistics_percentage_of_all),
                onSelected = { onEvent(WordUsageStatisticsUiEvent.PercentageBaseSelected(WordUsagePercentageBase.ALL_OCCURRENCES)) },
                enabled = !processing,
                textStyle = MaterialTheme.typography.bodyMedium,
                horizontalPadding = 0.dp,
                fillMaxWidth = false,
            )
            SettingsRadioRow(
                selected = state.percentageBase == WordUsagePercentageBase.LISTED_ITEMS,
                title = stringResource(Res.string.word_usage_statistics_percentage_of_listed),
                onSelected = { onEvent(WordUsageStatisticsUiEvent.PercentageBaseSelected(WordUsagePercentageBase.LISTED_ITEMS)) },
                enabled = !processing,
                textStyle = MaterialTheme.typography.bodyMedium,
                horizontalPadding = 0.dp,
                fillMaxWidth = false,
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
            // The buttons keep top within 1..50: at 1 the previous button is disabled, at 50 the
            // next one is. Each event carries the new value, e.g. top 10 sends TopChanged(9) or
            // TopChanged(11).
            StepperValueControls(
                valueText = state.top.toString(),
                onPrevious = { onEvent(WordUsageStatisticsUiEvent.TopChanged(state.top - 1)) },
                onNext = { onEvent(WordUsageStatisticsUiEvent.TopChanged(state.top + 1)) },
                canPrevious = !processing && state.top > 1,
                canNext = !processing && state.top < 50,
                modifier = Modifier.width(UiDimensions.iconButtonSize),
            )
            // Pushes the Strong-number display button to the end of the row; without it the button
            // would sit next to the stepper.
            Spacer(modifier = Modifier.weight(1f))
            // Display settings for Strong numbers only matter when they are the counted source, so
            // the button is shown only for that source.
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
    // While processing, all explanatory notes are hidden. The excluded-words note and the other
    // notes depend on explanation being non-null, so with no explanation none of them appear.
    if (explanation != null && !processing) {
        Text(
            text = explanation,
            modifier = Modifier.padding(top = UiDimensions.spaceLg),
            color = colors.ancillaryText,
            style = MaterialTheme.typography.bodySmall,
        )
        excludedText?.let { text ->
            Text(
                text = text,
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (!state.functionWordsKnown) {
            Text(
                text = stringResource(Res.string.word_usage_statistics_no_function_words_list),
                color = colors.ancillaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (source == WordUsageSource.TRANSLATION_WORDS) {
            // No word-forms dictionary means words were counted as written. With one, the note
            // says whether forms were merged by that dictionary or left separate.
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
    // Weight works here only because this function extends ColumnScope. The box takes the height
    // left after the controls and notes, so the result list scrolls inside it instead of pushing
    // the controls away.
    Box(
        modifier = Modifier.weight(1f).fillMaxWidth().padding(top = UiDimensions.spaceSm),
        contentAlignment = Alignment.TopStart,
    ) {
        val progress = state.progress
        // Order matters: a running computation shows progress even if an older ranking is still
        // held. A null ranking with no progress is shown as stopped, and an empty one as no
        // results.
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
                topicsAvailable = state.topicCandidates,
                onEvent = onEvent,
            )
        }
    }
}
