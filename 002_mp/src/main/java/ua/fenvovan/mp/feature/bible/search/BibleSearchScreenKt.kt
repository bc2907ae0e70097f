package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_verse_in_different_translations
import ua.fenvovan.mp.shared.generated.resources.bible_search_settings_cd

@Composable
private fun bookSetRow(
    state: BibleSearchState,
    currentBookNumber: Int?,
    onEvent: (BibleSearchUiEvent) -> Unit,
    colors: InterfaceStyleColors,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = UiDimensions.spaceSm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val bookSetCustoms = state.profilePrefs.bookSets.customBookSets
        // The chip takes all width left after the settings button, which keeps the button pinned
        // to the row's end.
        BookSetSelectionChip(
            currentBookSetInfo = state.searchBookSet,
            customBookSets = bookSetCustoms,
            currentBookNumber = currentBookNumber,
            bookInfos = state.bookInfos,
            onBookSetClick = { onEvent(BibleSearchUiEvent.OpenBookSetSelector) },
            onIndividualBooksClick = { onEvent(BibleSearchUiEvent.OpenIndividualBooks) },
            modifier = Modifier.weight(1f),
            enabled = !state.searchInProgress,
        )
        // Both controls are disabled while a search runs, so the book set and settings cannot be
        // changed through them mid-search.
        SquareIconButton(
            onClick = { onEvent(BibleSearchUiEvent.OpenSettings) },
            enabled = !state.searchInProgress,
            icon = if (state.searchSettings.hasNonDefaultFilteringSettings()) {
                // The alert variant shows that non-default filtering settings are in effect.
                FenvoVanIcons.MenuSettingsAlert
            } else {
                FenvoVanIcons.MenuSettings
            },
            contentDescription = stringResource(Res.string.bible_search_settings_cd),
            tint = colors.foreground,
        )
    }
}

/**
 * Declared on RowScope, so it can only be called inside a Row.
 */
@Composable
private fun RowScope.searchTaskControls(
    hasSelection: Boolean,
    onEvent: (BibleSearchUiEvent) -> Unit,
    colors: InterfaceStyleColors,
) {
    // Without a selection nothing is emitted, so the row holds no placeholder.
    if (hasSelection) {
        SquareIconButton(
            onClick = { onEvent(BibleSearchUiEvent.OpenOtherTranslations) },
            icon = FenvoVanIcons.Bible,
            contentDescription = stringResource(Res.string.bible_action_mode_action_verse_in_different_translations),
            tint = colors.foreground,
        )
    }
}
