package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_navigate_back
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_navigate_forward
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_show_history

// Back/forward buttons for the lexicon history; a long press on either one opens the history menu.
@Composable
private fun LexiconHistoryButtons(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    var historyExpanded by remember { mutableStateOf(false) }
    // One entry is only the current number, so at least two are needed before there is anything to
    // step through or pick.
    val hasHistory = state.lexiconHistory.size > 1

    Box(contentAlignment = Alignment.TopStart) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Enablement follows hasHistory rather than canNavigateLexiconBack, so both buttons
            // keep the long press while history exists; the tint alone shows whether this
            // direction can move.
            SquareIconButton(
                onClick = { onEvent(StrongNumberUsageUiEvent.NavigateLexiconBack) },
                icon = FenvoVanIcons.originalArrowBackDot,
                contentDescription = stringResource(Res.string.bible_window_control_button_navigate_back),
                enabled = hasHistory,
                iconTint = if (state.canNavigateLexiconBack) colors.foreground_0d7 else withDisabledAlpha(colors.foreground_0d7),
                onLongPress = { historyExpanded = true },
                contentDescriptionExtra = stringResource(Res.string.tip_long_touch_action, stringResource(Res.string.tip_long_touch_show_history)),
            )

            SquareIconButton(
                onClick = { onEvent(StrongNumberUsageUiEvent.NavigateLexiconForward) },
                icon = FenvoVanIcons.originalArrowForwardDot,
                contentDescription = stringResource(Res.string.bible_window_control_button_navigate_forward),
                enabled = hasHistory,
                iconTint = if (state.canNavigateLexiconForward) colors.foreground_0d7 else withDisabledAlpha(colors.foreground_0d7),
                onLongPress = { historyExpanded = true },
                contentDescriptionExtra = stringResource(Res.string.tip_long_touch_action, stringResource(Res.string.tip_long_touch_show_history)),
            )
        }

        InterfaceDropdownMenu(
            expanded = historyExpanded && hasHistory,
            onDismissRequest = { historyExpanded = false },
            scrollable = true,
        ) {
            state.lexiconHistory.forEach { item ->
                InterfaceDropdownMenuItem(
                    label = item.strongNumber,
                    selected = item.strongNumber == state.number,
                    onClick = {
                        historyExpanded = false
                        onEvent(StrongNumberUsageUiEvent.SelectLexiconHistoryItem(item))
                    },
                )
            }
        }
    }
}
