/*
 * Renders the Bible search settings dialog as a scrolling list of switch rows, one stepper and a
 * Strong-numbers row. It keeps no search settings of its own: each control builds a changed copy
 * of the `BibleSearchSettings` it was given and hands it to `onSettingsChange`, so the caller must
 * pass the new value back in before the screen shows the change. The Strong row is the exception:
 * it edits a remembered draft of `StrongNumberShowingSettings` in a dropdown and reports it only
 * when the menu closes. Most rows show a short `+x`/`-x` pattern label next to their text.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.SettingStepperRow
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.shared.generated.resources.*

private const val MaxVersesBetweenMin = 0
/**
 * Inclusive bounds for the "max verses between sought words" stepper, giving eleven steps from 0
 * to 20 on either side of any stored value.
 */
private const val MaxVersesBetweenMax = 20

/**
 * Builds its rows from the current `settings` and `strongNumberShowingSettings` on every
 * recomposition. Each switch changes exactly one field through `copy`. `hostSize` is only passed
 * through to the scaffold. `replacementLexiconSelector` is optional and is forwarded unchanged to
 * the Strong-numbers menu content.
 */
@Composable
fun BibleSearchSettingsDialog(
    hostSize: IntSize,
    settings: BibleSearchSettings,
    strongNumberShowingSettings: StrongNumberShowingSettings,
    onSettingsChange: (BibleSearchSettings) -> Unit,
    onStrongNumberShowingSettingsChange: (StrongNumberShowingSettings) -> Unit,
    onOpenHighlightSettings: () -> Unit,
    onDismiss: () -> Unit,
    replacementLexiconSelector: StrongReplacementLexiconSelector? = null,
) {
    val colors = interfaceStyleColors()

    // The close control in the header and the scaffold's own dismissal both call the same
    // `onDismiss`, so the caller sees a single way out.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.bible_search_settings_title),
                onDismiss = onDismiss
            )
        }
    ) {
        // The content scrolls vertically because the switch list can be taller than the dialog on
        // small hosts.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            SettingSwitch(
                checked = settings.wholeWordsSearch,
                label = stringResource(Res.string.bible_search_setting_whole_words),
                onCheckedChange = { onSettingsChange(settings.copy(wholeWordsSearch = it)) },
                patternSymbol = 'w'
            )
            // This switch shows the reverse of the stored flag: "exact order" is on when
            // `wordsInArbitraryOrder` is false. Both the read and the write negate, so turning the
            // switch on stores `wordsInArbitraryOrder = false`.
            SettingSwitch(
                checked = !settings.wordsInArbitraryOrder,
                label = stringResource(Res.string.bible_search_setting_exact_order),
                onCheckedChange = { onSettingsChange(settings.copy(wordsInArbitraryOrder = !it)) },
                patternSymbol = 'r'
            )
            SettingSwitch(
                checked = settings.matchAccents,
                label = stringResource(Res.string.bible_search_setting_match_accents),
                onCheckedChange = { onSettingsChange(settings.copy(matchAccents = it)) },
                patternSymbol = 'a'
            )
            SettingSwitch(
                checked = settings.caseSensitiveSearch,
                label = stringResource(Res.string.bible_search_setting_case_sensitive),
                onCheckedChange = { onSettingsChange(settings.copy(caseSensitiveSearch = it)) },
                patternSymbol = 'c'
            )
            SettingSwitch(
                checked = settings.distinguishingQuoteAndDashTypes,
                label = stringResource(Res.string.bible_search_setting_distinguish_quotes),
                onCheckedChange = {
                    onSettingsChange(
                        settings.copy(
                            distinguishingQuoteAndDashTypes = it
                        )
                    )
                },
                patternSymbol = 'q'
            )
            SettingSwitch(
                checked = settings.inWordsOfJesus,
                label = stringResource(Res.string.bible_search_setting_words_of_jesus),
                onCheckedChange = { onSettingsChange(settings.copy(inWordsOfJesus = it)) },
                patternSymbol = 'j'
            )
            SettingSwitch(
                checked = settings.inInsertedWords,
                label = stringResource(Res.string.bible_search_setting_inserted),
                onCheckedChange = { onSettingsChange(settings.copy(inInsertedWords = it)) },
                patternSymbol = 'i'
            )
            // Tapping the trailing gear calls `onOpenHighlightSettings` and does not change
            // `wordHighlights`. Only the switch itself changes that flag.
            SettingSwitch(
                checked = settings.wordHighlights,
                label = stringResource(Res.string.bible_search_setting_highlighted),
                onCheckedChange = { onSettingsChange(settings.copy(wordHighlights = it)) },
                patternSymbol = 'h',
                trailingContent = {
                    SquareIconButton(
                        onClick = onOpenHighlightSettings,
                        imageVector = FenvoVanIcons.menuSettings,
                        contentDescription = stringResource(Res.string.bible_search_setting_configure_highlights_cd),
                        tint = colors.foreground
                    )
                }
            )
            // The stepper clamps the stored value, so it only ever sends values between 0 and 20.
            MaxVersesBetweenStepper(
                value = settings.maxNumVersesBetweenSoughtWords,
                onValueChange = {
                    onSettingsChange(
                        settings.copy(
                            maxNumVersesBetweenSoughtWords = it
                        )
                    )
                }
            )

            // This heading splits the match options above from the options below, which shape how
            // results are shown.
            Text(
                text = stringResource(Res.string.bible_search_setting_results_section),
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                color = colors.foreground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            SettingSwitch(
                checked = settings.showResultsWithJesusAndInsertedMarkup,
                label = stringResource(Res.string.bible_search_setting_results_markup),
                onCheckedChange = {
                    onSettingsChange(
                        settings.copy(
                            showResultsWithJesusAndInsertedMarkup = it
                        )
                    )
                },
                patternSymbol = 'm'
            )
            // Unlike the other rows, this row owns UI state (menu open flag and draft), so it
            // lives in a separate composable.
            StrongNumbersSettingRow(
                settings = settings,
                strongNumberShowingSettings = strongNumberShowingSettings,
                onSettingsChange = onSettingsChange,
                onStrongNumberShowingSettingsChange = onStrongNumberShowingSettingsChange,
                replacementLexiconSelector = replacementLexiconSelector
            )
            SettingSwitch(
                checked = settings.singleOccurrenceOfEveryHitVerse,
                label = stringResource(Res.string.bible_search_setting_single_occurrence),
                onCheckedChange = {
                    onSettingsChange(
                        settings.copy(
                            singleOccurrenceOfEveryHitVerse = it
                        )
                    )
                },
                patternSymbol = 'v'
            )
        }
    }
}

/**
 * Renders the stepper and its label `+N` from a clamped copy of `value`, so an out-of-range stored
 * value never reaches the screen. For example, a stored 25 shows as `+20`: increment is disabled
 * and decrement sends 19. A stored -3 shows as `+0`, and increment sends 1.
 */
@Composable
private fun MaxVersesBetweenStepper(value: Int, onValueChange: (Int) -> Unit) {
    val colors = interfaceStyleColors()
    val clamped = value.coerceIn(MaxVersesBetweenMin, MaxVersesBetweenMax)
    val text = clamped.toString()

    SettingStepperRow(
        valueText = text,
        onDecrement = { onValueChange((clamped - 1).coerceAtLeast(MaxVersesBetweenMin)) },
        onIncrement = { onValueChange((clamped + 1).coerceAtMost(MaxVersesBetweenMax)) },
        canDecrement = clamped > MaxVersesBetweenMin,
        canIncrement = clamped < MaxVersesBetweenMax,
        leadingContent = {
            Text(
                text = stringResource(Res.string.bible_search_setting_max_verses_between),
                modifier = Modifier.weight(1f),
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium
            )
        },
        trailingContent = {
            SettingPatternLabel("+$clamped")
        }
    )
}

/**
 * Combines a switch for `showResultsWithStrongNumbers`, which writes straight away, with a
 * gear-opened dropdown whose Strong display options are edited on a draft and committed when the
 * menu closes.
 */
@Composable
private fun StrongNumbersSettingRow(
    settings: BibleSearchSettings,
    strongNumberShowingSettings: StrongNumberShowingSettings,
    onSettingsChange: (BibleSearchSettings) -> Unit,
    onStrongNumberShowingSettingsChange: (StrongNumberShowingSettings) -> Unit,
    replacementLexiconSelector: StrongReplacementLexiconSelector?,
) {
    val colors = interfaceStyleColors()
    // `remember` has no keys, so the draft only takes the parameter's value on first composition.
    // The gear button reloads it from `strongNumberShowingSettings` before each opening, so stale
    // edits from an earlier opening don't carry over.
    var strongMenuExpanded by remember { mutableStateOf(false) }
    var draftStrongShowingSettings by remember { mutableStateOf(strongNumberShowingSettings) }
    // Dismissing the menu and closing it explicitly both commit the draft, so there is no cancel
    // path. The draft is compared first, so an unchanged draft sends no callback. The menu flag is
    // cleared before the callback runs.
    fun finishStrongMenu() {
        val newSettings = draftStrongShowingSettings.takeIf { it != strongNumberShowingSettings }
        strongMenuExpanded = false
        newSettings?.let(onStrongNumberShowingSettingsChange)
    }
    SettingSwitch(
        checked = settings.showResultsWithStrongNumbers,
        label = stringResource(Res.string.bible_search_setting_results_strongs),
        onCheckedChange = {
            onSettingsChange(settings.copy(showResultsWithStrongNumbers = it))
        },
        patternSymbol = 's',
        trailingContent = {
            Box {
                SquareIconButton(
                    onClick = {
                        draftStrongShowingSettings = strongNumberShowingSettings
                        strongMenuExpanded = true
                    },
                    imageVector = FenvoVanIcons.menuSettings,
                    contentDescription = stringResource(Res.string.bible_search_setting_configure_strongs_cd),
                    tint = colors.foreground
                )
                // Inside the menu, changes to the search settings still go straight to
                // `onSettingsChange`. Only the Strong display settings are routed into the draft.
                InterfaceDropdownMenu(expanded = strongMenuExpanded, onDismissRequest = { finishStrongMenu() }) {
                    BibleSearchStrongShowingContent(
                        searchSettings = settings,
                        strongNumberShowingSettings = draftStrongShowingSettings,
                        onSearchSettingsChange = onSettingsChange,
                        onStrongNumberShowingSettingsChange = { draftStrongShowingSettings = it },
                        onCloseStrongShowingSettings = { finishStrongMenu() },
                        replacementLexiconSelector = replacementLexiconSelector
                    )
                }
            }
        }
    )
}

/**
 * Public switch row reused outside this file. Any `trailingContent` is placed between the label
 * text and the pattern label. The pattern label only appears when `patternSymbol` is non-null.
 */
@Composable
fun SettingSwitch(
    checked: Boolean,
    label: String,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    patternSymbol: Char? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null
) {
    val colors = interfaceStyleColors()
    SettingsSwitchRow(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        label = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the label take all leftover width, which pushes the trailing
                // controls to the end of the row.
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyMedium
                )
                trailingContent?.invoke(this)
                if (patternSymbol != null) {
                    // The sign follows the switch's `checked` value, so `checked = true` with
                    // `'w'` gives `+w` and `false` gives `-w`. For the inverted exact-order
                    // switch, the sign therefore follows the displayed state, not the stored flag.
                    val sign = if (checked) "+" else "-"
                    val text = "$sign$patternSymbol"
                    SettingPatternLabel(text)
                }
            }
        }
    )
}

/**
 * Draws the pattern text in the ancillary colour, with start padding to separate it from the label
 * or gear before it. Both the switch rows and the stepper use it.
 */
@Composable
private fun SettingPatternLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = UiDimensions.spaceMd),
        color = interfaceStyleColors().ancillaryText,
        style = MaterialTheme.typography.bodyLarge
    )
}
