package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_new_line_per_verse
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_subscript_numbers
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_superscript_numbers
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_setting_verse_numbers

// Verse-number checkbox; its dependent options are shown only while verse numbers are copied.
@Composable
private fun VerseNumbersSettingsGroup(
    settings: VersesSharingSettings,
    onSettingsChanged: (VersesSharingSettings) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // copy() changes just this flag and keeps every other setting as it was.
        VersesSharingCheckboxRow(
            text = stringResource(Res.string.verses_sharing_setting_verse_numbers),
            checked = settings.copyingWithVerseNumbers,
            onCheckedChange = {
                onSettingsChanged(settings.copy(copyingWithVerseNumbers = it))
            },
        )
        // Turning verse numbers off only hides these rows. Their values stay in settings and come
        // back unchanged when verse numbers are turned on again.
        if (settings.copyingWithVerseNumbers) {
            VersesSharingCheckboxRow(
                text = stringResource(Res.string.verses_sharing_setting_new_line_per_verse),
                checked = settings.copyingEveryVerseWithNewLine,
                onCheckedChange = {
                    onSettingsChanged(settings.copy(copyingEveryVerseWithNewLine = it))
                },
                indentation = true,
            )
            // The subscript and superscript rows act as a radio pair that share one flag. Each
            // click sets a fixed value and ignores the checkbox's new state, so clicking a checked
            // row leaves it checked. Choosing the other row is the only way to switch.
            VersesSharingCheckboxRow(
                text = stringResource(Res.string.verses_sharing_setting_subscript_numbers),
                checked = settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue == false,
                onCheckedChange = {
                    onSettingsChanged(settings.copy(verseNumbersSubscriptIfFalseSuperscriptIfTrue = false))
                },
                indentation = true,
            )
            VersesSharingCheckboxRow(
                text = stringResource(Res.string.verses_sharing_setting_superscript_numbers),
                checked = settings.verseNumbersSubscriptIfFalseSuperscriptIfTrue == true,
                onCheckedChange = {
                    onSettingsChanged(settings.copy(verseNumbersSubscriptIfFalseSuperscriptIfTrue = true))
                },
                indentation = true,
            )
        }
    }
}
