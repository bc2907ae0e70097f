/*
 * Renders a column of switches that edit a StrongNumberShowingSettings value without holding any
 * state itself. Each control reports a change by passing onSettingsChange a copy of the current
 * settings with one field altered, so the caller owns the value and must pass the updated settings
 * back in. When replacementLexicons is supplied, a lexicon picker appears, and the four
 * entry-detail switches appear only once a lexicon abbreviation is selected.
 */
package ua.fenvovan.mp.feature.bible.strong

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexicon
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_strong_show_definition
import ua.fenvovan.mp.shared.generated.resources.bible_search_strong_show_lexeme
import ua.fenvovan.mp.shared.generated.resources.bible_search_strong_show_morphology
import ua.fenvovan.mp.shared.generated.resources.bible_search_strong_show_number
import ua.fenvovan.mp.shared.generated.resources.bible_search_strong_show_pronunciation
import ua.fenvovan.mp.shared.generated.resources.bible_search_strong_show_transliteration

/**
 * Passing null for replacementLexicons drops the picker and keeps the entry rows visible whatever
 * the stored abbreviation is.
 */
@Composable
fun StrongNumberShowingSettingsContent(
    settings: StrongNumberShowingSettings,
    onSettingsChange: (StrongNumberShowingSettings) -> Unit,
    modifier: Modifier = Modifier,
    replacementLexicons: List<StrongReplacementLexicon>? = null,
) {
    // The column takes the widest row's intrinsic width instead of stretching to the space the
    // parent offers.
    Column(modifier = modifier.width(IntrinsicSize.Max)) {
        // Each callback copies the settings captured in this composition, so a second toggle
        // before the caller recomposes would undo the first one.
        SettingsSwitchRow(
            checked = settings.showNumberItself,
            label = stringResource(Res.string.bible_search_strong_show_number),
            onCheckedChange = { onSettingsChange(settings.copy(showNumberItself = it)) },
            textStyle = MaterialTheme.typography.bodyMedium,
        )
        SettingsSwitchRow(
            checked = settings.showMorphology,
            label = stringResource(Res.string.bible_search_strong_show_morphology),
            onCheckedChange = { onSettingsChange(settings.copy(showMorphology = it)) },
            textStyle = MaterialTheme.typography.bodyMedium,
        )
        // The check is for null, not emptiness, so an empty list still shows the picker row and
        // hides the entry rows below.
        if (replacementLexicons != null) {
            StrongReplacementLexiconFromRow(
                selectedAbbreviation = settings.replacementLexiconAbbreviation,
                lexicons = replacementLexicons,
                onLexiconSelected = { onSettingsChange(settings.copy(replacementLexiconAbbreviation = it)) },
            )
        }
        // Entry detail rows are hidden while a replacement lexicon can be chosen but none is selected
        val entryShowingDisabled = replacementLexicons != null &&
            settings.replacementLexiconAbbreviation.isBlank()
        // For example, a non-null list with an abbreviation of "" hides these rows, while a null
        // list shows them even when the abbreviation is blank. Hiding the rows leaves their flags
        // unchanged in settings.
        if (!entryShowingDisabled) {
            SettingsSwitchRow(
                checked = settings.showLexeme,
                label = stringResource(Res.string.bible_search_strong_show_lexeme),
                onCheckedChange = { onSettingsChange(settings.copy(showLexeme = it)) },
                textStyle = MaterialTheme.typography.bodyMedium,
            )
            SettingsSwitchRow(
                checked = settings.showTransliteration,
                label = stringResource(Res.string.bible_search_strong_show_transliteration),
                onCheckedChange = { onSettingsChange(settings.copy(showTransliteration = it)) },
                textStyle = MaterialTheme.typography.bodyMedium,
            )
            SettingsSwitchRow(
                checked = settings.showPronunciation,
                label = stringResource(Res.string.bible_search_strong_show_pronunciation),
                onCheckedChange = { onSettingsChange(settings.copy(showPronunciation = it)) },
                textStyle = MaterialTheme.typography.bodyMedium,
            )
            SettingsSwitchRow(
                checked = settings.showShortDefinition,
                label = stringResource(Res.string.bible_search_strong_show_definition),
                onCheckedChange = { onSettingsChange(settings.copy(showShortDefinition = it)) },
                textStyle = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
