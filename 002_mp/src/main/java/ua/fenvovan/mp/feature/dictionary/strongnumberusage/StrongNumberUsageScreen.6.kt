package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.rememberModuleAbbreviationColumnWidth
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.download_more_word_placeholder
import ua.fenvovan.mp.shared.generated.resources.item_clear_all_links
import ua.fenvovan.mp.shared.generated.resources.item_clear_lexicon_history
import ua.fenvovan.mp.shared.generated.resources.item_download_more_abbreviation_replacement
import ua.fenvovan.mp.shared.generated.resources.item_history
import ua.fenvovan.mp.shared.generated.resources.item_interlinear_strongs_numbers
import ua.fenvovan.mp.shared.generated.resources.item_lexical_strongs_as_links
import ua.fenvovan.mp.shared.generated.resources.item_summary_of_title_lexicon_strong_numbers
import ua.fenvovan.mp.shared.generated.resources.lexicon_history_hide_button
import ua.fenvovan.mp.shared.generated.resources.lexicon_history_show_button
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_content_options_button
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_title

private val LexiconMenuMinWidth = Dimens.DropdownMenuMinWidth
private val LexiconMenuMaxWidth = Dimens.DropdownMenuMaxWidth
private val LexiconHistoryButtonMargin = Dimens.DialogTitleButtonSpacing

@Composable
private fun UsageOptionsMenuButton(
    options: StrongNumberUsageOptions,
    onEvent: (StrongNumberUsageUiEvent) -> Unit
) {
    // This menu's open state is local. Every item below sends its event first and then closes the
    // menu.
    var expanded by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        DialogTitleButton(
            text = stringResource(Res.string.strong_number_usage_content_options_button),
            visible = true,
            onClick = { expanded = true },
        )
        InterfaceDropdownMenu(
            clickableAreaMinWidth = 0.dp,
            expanded = expanded,
            onDismissRequest = { expanded = false },
            minWidth = LexiconMenuMinWidth,
            maxWidth = LexiconMenuMaxWidth,
        ) {
            // The check mark reflects options as passed in. It changes only after the toggle event
            // has updated the state and this composable is recomposed.
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.item_interlinear_strongs_numbers)) },
                trailingIcon = { Text(if (options.showInterlinearStrongs) "✓" else "") },
                onClick = {
                    onEvent(StrongNumberUsageUiEvent.ToggleShowInterlinearStrongs)
                    expanded = false
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.item_lexical_strongs_as_links)) },
                trailingIcon = { Text(if (options.produceStrongsAsLinks) "✓" else "") },
                onClick = {
                    onEvent(StrongNumberUsageUiEvent.ToggleProduceStrongsAsLinks)
                    expanded = false
                }
            )
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.item_summary_of_title_lexicon_strong_numbers)) },
                trailingIcon = { Text(if (options.hideSummaryLexiconStrongNumbers) "✓" else "") },
                onClick = {
                    onEvent(StrongNumberUsageUiEvent.ToggleHideSummaryLexiconStrongNumbers)
                    expanded = false
                }
            )
        }
    }
}

@Composable
private fun LexiconHistoryButtons(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit
) {
    // This menu's open state is local and is lost if this composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Visibility depends on hasLexiconHistory alone. The show/hide choice itself is sent as an
        // event and held in state, not here.
        DialogTitleToggleButton(
            checked = state.lexiconHistoryVisible,
            checkedText = stringResource(Res.string.lexicon_history_hide_button),
            uncheckedText = stringResource(Res.string.lexicon_history_show_button),
            visible = state.hasLexiconHistory,
            onCheckedChange = { onEvent(StrongNumberUsageUiEvent.ToggleLexiconHistory) },
        )

        Box(
            modifier = Modifier.padding(start = LexiconHistoryButtonMargin),
            contentAlignment = Alignment.TopStart
        ) {
            // Shown only while history exists and is visible. It toggles the local expanded flag,
            // so the button's checked look matches the open menu.
            DialogTitleToggleButton(
                checked = expanded,
                text = stringResource(Res.string.item_history),
                visible = state.hasLexiconHistory && state.lexiconHistoryVisible,
                hasExtraActions = state.hasExtraActionsInLexiconHistory,
                onCheckedChange = { expanded = !expanded },
            )

            // Placed in the same top-start Box as the history button, so the menu opens from that
            // button rather than from the row.
            LexiconHistoryDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded =  false },
                state = state,
                onEvent = onEvent,
            )
        }
    }
}

/**
 * Both items call onDismissRequest after sending their event, so the caller's expanded flag is
 * cleared on every choice.
 */
@Composable
private fun LexiconHistoryDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit
) {
    InterfaceDropdownMenu(
        clickableAreaMinWidth = 0.dp,
        expanded = expanded,
        onDismissRequest = { onDismissRequest() },
    ) {
        // The clear-history item is left out entirely when clearing is not allowed. The
        // clear-all-links item below always stays in the menu and is only disabled.
        if (state.canClearLexiconHistory)
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.item_clear_lexicon_history)) },
                onClick = {
                    onEvent(StrongNumberUsageUiEvent.ClearLexiconHistory)
                    onDismissRequest()
                }
            )
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.item_clear_all_links)) },
            enabled = state.canClearAllLinks,
            onClick = {
                onEvent(StrongNumberUsageUiEvent.ClearAllLinks)
                onDismissRequest()
            }
        )
    }
}

@Composable
private fun LexiconModuleMenu(
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    val downloadMoreAbbreviation = stringResource(Res.string.item_download_more_abbreviation_replacement)

    // Measured over every module abbreviation plus the download-more abbreviation, so all rows
    // share one column width. With no modules, the width is measured from the download-more
    // abbreviation alone.
    val abbreviationColumnWidth = rememberModuleAbbreviationColumnWidth(
        abbreviations = (
            state.lexiconModules.map { it.abbreviation } +
            downloadMoreAbbreviation
        ),
    )

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Whether this menu is open comes only from state. Dismissing, picking a module or picking
        // download-more sends an event and never closes the menu locally, so the state holder must
        // clear showLexiconModuleMenu itself.
        InterfaceDropdownMenu(
            expanded = state.showLexiconModuleMenu,
            onDismissRequest = { onEvent(StrongNumberUsageUiEvent.CloseLexiconModuleMenu) },
            modifier = Modifier.widthIn(
                min = LexiconMenuMinWidth.scaledByInterface(),
                max = LexiconMenuMaxWidth.scaledByInterface()
            ),
            anchorPosition = InterfaceDropdownAnchorPosition.BELOW,
            windowMargin = windowMarginDp(),
        ) {
            // The column width is divided by the font scale for module rows but passed unchanged
            // to the download-more row below. At font scale 1.5 a 60-unit width becomes 40 here. A
            // null width stays null, so no fixed width is given.
            state.lexiconModules.forEach { module ->
                ModuleMenuItem(
                    module = module,
                    isActive = module.abbreviation == state.selectedLexiconModuleAbbreviation,
                    onClick = {
                        onEvent(StrongNumberUsageUiEvent.ModuleSelected(module.abbreviation))
                    },
                    abbreviationContentBox = { abbreviation ->
                        AbbreviationAndHasMultipleVersionsExcellence(
                            abbreviation = abbreviation,
                            hasMultipleVersions = module.hasMultipleVersions,
                            extraSymbolsAsSuperscript = true, // for LexiconMenuMaxWidth to be the effective one, not LexiconMenuMinWidth
                            abbreviationWidth = abbreviationColumnWidth
                                ?.let { uiLength -> uiLength / LocalDensity.current.fontScale },
                        )
                    },
                )
            }

            // This row always sits after the module rows and appears even when there are no
            // modules.
            DropdownMenuItem(
                text = {
                    ModuleMenuItemContent(
                        name = stringResource(Res.string.download_more_word_placeholder),
                        abbreviationContent = {
                            ModuleAbbreviationContainer(abbreviationWidth = abbreviationColumnWidth) {
                                ModuleAbbreviationText(downloadMoreAbbreviation)
                            }
                        },
                    )
                },
                onClick = {
                    onEvent(StrongNumberUsageUiEvent.DownloadMoreLexicons)
                },
            )
        }
    }
}

@Composable
private fun StrongNumberUsageDialogContent(
    onDismiss: () -> Unit,
    state: StrongNumberUsageState,
    onEvent: (StrongNumberUsageUiEvent) -> Unit,
) {
    // Only the title header with the options menu button is composed here.
    TaskDialogTitleHeader (
        title = stringResource(Res.string.strong_number_usage_title),
        onDismiss = onDismiss,
        menuButton = {
            UsageOptionsMenuButton(
                options = state.options,
                onEvent = onEvent
            )
        },
    )
}
