package ua.fenvovan.mp.feature.bible.wordusage

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageRankedItem
import ua.fenvovan.mp.domain.bible.wordusage.WordUsageSource

// Label selection for ranked word usage items, the title header composable, and the small
// event forwarders used by the statistics controls.

private fun rankedItemLabel(
    source: WordUsageSource,
    item: WordUsageRankedItem,
    strongNumberLabel: (String) -> String
): String = if (source == WordUsageSource.STRONG_NUMBERS) strongNumberLabel(item.key) else item.key

@Composable
private fun WordUsageTitleHeader(
    title: String,
    onEvent: (WordUsageStatisticsUiEvent) -> Unit
) {
    // The header's close action is sent as a Dismiss event, so closing goes through the same
    // onEvent handler as every other control instead of closing the dialog directly.
    TaskDialogTitleHeader(
        title,
        { onEvent(WordUsageStatisticsUiEvent.Dismiss) },
    )
}

/**
 * Each forwarder wraps one control value in its matching event and passes it on unchanged, without
 * filtering or validating it.
 */
private fun onModuleSelected(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    moduleName: String,
) {
    onEvent(WordUsageStatisticsUiEvent.ModuleSelected(moduleName))
}

private fun onNormalizeWordFormsChanged(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    enabled: Boolean,
) {
    onEvent(WordUsageStatisticsUiEvent.NormalizeWordFormsChanged(enabled))
}

private fun onIgnoreFunctionWordsChanged(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    ignored: Boolean,
) {
    onEvent(WordUsageStatisticsUiEvent.IgnoreFunctionWordsChanged(ignored))
}

private fun onShowExcludedChanged(
    onEvent: (WordUsageStatisticsUiEvent) -> Unit,
    showExcluded: Boolean,
) {
    onEvent(WordUsageStatisticsUiEvent.ShowExcludedChanged(showExcluded))
}
