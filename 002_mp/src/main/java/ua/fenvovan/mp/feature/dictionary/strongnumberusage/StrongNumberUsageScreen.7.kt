package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsTapActionBar
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_verse_in_different_translations
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_summary_cd

// Strong number usage screen: the action bar, the other-translations
// and summary toggle buttons, the selection count label, and the list of usage items.

@Composable
private fun StrongNumberUsageActionBar(
    state: StrongNumberUsageState,
    selectedCount: Int,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
) {
    // The copy checkboxes are shown only while copying on click is enabled.
    FoundItemsTapActionBar(
        showCopyCheckboxes = state.copyingOnClick,
        selectedCount = selectedCount,
        onCopyCheckboxesChange = { onEvent(StrongNumberUsageUiEvent.CopyingOnClickChanged(it)) },
        onCopyLongClickAll = { onEvent(StrongNumberUsageUiEvent.CopyCheckboxLongClick) },
        onShareAction = { onEvent(StrongNumberUsageUiEvent.ShareSelected) },
        onShareSettings = { onEvent(StrongNumberUsageUiEvent.OpenShareSettings) },
        contentPadding = PaddingValues(vertical = UiDimensions.spaceXs),
    )
}

@Composable
private fun OtherTranslationsButton(
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    colors: InterfaceStyleColors,
) {
    SquareIconButton(
        onClick = { onEvent(StrongNumberUsageUiEvent.OpenOtherTranslations) },
        imageVector = FenvoVanIcons.Bible,
        contentDescription = stringResource(Res.string.bible_action_mode_action_verse_in_different_translations),
        tintColor = colors.foreground,
    )
}

@Composable
private fun SelectionCountText(
    state: StrongNumberUsageState,
    hasSelection: Boolean,
    selectedCount: Int,
    colors: InterfaceStyleColors,
) {
    if (state.loading) {
        // The spinner is 65% of the interface-scaled icon button size; a 40 dp button would give a
        // 26 dp spinner. While loading, it replaces the count.
        CircularProgressIndicator(
            modifier = androidx.compose.ui.Modifier.size(UiDimensions.iconButtonSize.scaledByInterface() * 0.65f),
        )
    } else {
        // With a selection this reads like "3 / 12" (selected count over item count); without one
        // it is just "12".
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
    SquareIconButton(
        onClick = { onEvent(StrongNumberUsageUiEvent.ToggleSummary) },
        imageVector = if (state.showingSummary) FenvoVanIcons.ExpandLess else FenvoVanIcons.ExpandMore,
        contentDescription = stringResource(Res.string.strong_number_usage_summary_cd),
        tintColor = colors.foreground,
    )
}

private fun LazyListScope.StrongNumberUsageItems(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
) {
    // Keys are built from book, chapter and verse, so two items for the same verse would give
    // duplicate keys, which Compose rejects at runtime. Selection is looked up by list index, not
    // by this key, so reordering items changes which rows show as selected.
    itemsIndexed(
        items = state.items,
        key = { _, item -> "${item.bookNumber}:${item.chapterNumber}:${item.verseNumber}" },
    ) { index, item ->
        StrongNumberUsageRow(
            index = index,
            total = state.items.size,
            item = item,
            selected = state.selection.selectedIndices.contains(index),
            showCopyCheckboxes = state.copyingOnClick,
            onEvent = onEvent,
        )
    }
}
