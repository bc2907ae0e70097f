package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.bible.sharing.EnclosingQuotes
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_enclose_quotes
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_replace_non_ascii
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_replace_non_ascii_ancillary

/**
 * Holds no state of its own. Each change is reported as a copy of the whole settings with one
 * field altered, so the caller must pass the new settings back before the controls change.
 */
@Composable
private fun TextFormattingSettingsGroup(
    settings: VersesSharingSettings,
    onSettingsChanged: (VersesSharingSettings) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each handler captures the settings it copies, so remember is keyed on settings as well
        // as the callback. Otherwise a handler could copy an older snapshot and undo a change made
        // in the meantime.
        VersesSharingCheckboxRow(
            text = stringResource(Res.string.verses_sharing_setting_enclose_quotes),
            checked = settings.enclosingCitedTextIntoQuotes,
            onCheckedChange = remember(settings, onSettingsChanged) {
                { checked: Boolean -> onSettingsChanged(settings.copy(enclosingCitedTextIntoQuotes = checked)) }
            },
        )
        // The quotes choice only matters while quoting is switched on
        if (settings.enclosingCitedTextIntoQuotes) {
            // Unticking quoting leaves enclosingQuotes untouched, so ticking it again brings back
            // the earlier choice.
            EnclosingQuotesDropdown(
                selected = settings.enclosingQuotes,
                onSelected = remember(settings, onSettingsChanged) {
                    { quotes: EnclosingQuotes ->
                        onSettingsChanged(settings.copy(enclosingQuotes = quotes))
                    }
                },
            )
        }
        VersesSharingCheckboxRow(
            text = stringResource(Res.string.verses_sharing_setting_replace_non_ascii),
            checked = settings.replacingAlternativeNonAsciiCharsWhenCopying,
            ancillaryText = stringResource(Res.string.verses_sharing_setting_replace_non_ascii_ancillary),
            onCheckedChange = remember(settings, onSettingsChanged) {
                { checked: Boolean ->
                    onSettingsChanged(settings.copy(replacingAlternativeNonAsciiCharsWhenCopying = checked))
                }
            },
        )
    }
}
