/*
 * Renders the Bible search's Strong number panel as a stateless composable: it reads the search
 * and showing settings passed in, and reports each change through callbacks as a modified copy, so
 * the caller must store the copy and recompose with it. One boolean of the search settings drives
 * a pair of exclusive radio rows. The showing settings go to the shared Strong number editor,
 * along with the replacement lexicons from rememberReplacementLexicons. A Box overlays the close
 * button on the panel's top end corner.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsRadioRow
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.feature.bible.strong.StrongNumberShowingSettingsContent
import ua.fenvovan.mp.feature.bible.strong.rememberReplacementLexicons
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_strong_all_words
import ua.fenvovan.mp.shared.generated.resources.bible_search_strong_marked_only
import ua.fenvovan.mp.shared.generated.resources.bible_search_strong_title
import ua.fenvovan.mp.shared.generated.resources.strong_number_showing_title

/**
 * Strong number options of the Bible search: in which words Strong numbers are searched
 * and how they are shown, with a close button in the top end corner.
 */
@Composable
public fun BibleSearchStrongShowingContent(
    searchSettings: BibleSearchSettings,
    strongNumberShowingSettings: StrongNumberShowingSettings,
    onSearchSettingsChange: (BibleSearchSettings) -> Unit,
    onStrongNumberShowingSettingsChange: (StrongNumberShowingSettings) -> Unit,
    onCloseStrongShowingSettings: () -> Unit,
    replacementLexiconSelector: StrongReplacementLexiconSelector? = null,
) {
    val colors = interfaceStyleColors()
    // If the helper reports an automatically chosen abbreviation, it is written into a copy of the
    // current showing settings and passed up, the same way as a user edit.
    val replacementLexicons = rememberReplacementLexicons(
        selector = replacementLexiconSelector,
        storedAbbreviation = strongNumberShowingSettings.replacementLexiconAbbreviation,
        onAutoSelected = { abbreviation ->
            onStrongNumberShowingSettingsChange(
                strongNumberShowingSettings.copy(replacementLexiconAbbreviation = abbreviation),
            )
        },
    )
    // The Box only sizes to its content, so the panel's width comes from the Column below.
    Box(modifier = Modifier.wrapContentWidth()) {
        // IntrinsicSize.Max makes the column as wide as its widest child, so the radio rows and
        // the showing editor share one width. selectableGroup marks the radio rows as one
        // selection group for accessibility.
        Column(
            modifier = Modifier
                .width(IntrinsicSize.Max)
                .selectableGroup()
                .padding(horizontal = 16.dp)
                .padding(bottom = 8.dp),
        ) {
            // The end padding equals the icon button size, keeping the title clear of the close
            // button drawn over this corner.
            Text(
                text = stringResource(Res.string.bible_search_strong_title),
                modifier = Modifier.padding(top = 8.dp, end = UiDimensions.iconButtonSize, bottom = 8.dp),
                color = colors.foreground,
                fontWeight = FontWeight.Bold,
            )
            // Both rows read the same boolean, so exactly one is selected. Clicking the row that
            // is already selected still sends an unchanged copy.
            SettingsRadioRow(
                selected = searchSettings.showStrongNumbersInAllWords,
                label = stringResource(Res.string.bible_search_strong_all_words),
                onClick = {
                    onSearchSettingsChange(searchSettings.copy(showStrongNumbersInAllWords = true))
                },
                textStyle = MaterialTheme.typography.bodyMedium,
            )
            // Shows the negation of the flag, so it is selected when the flag is false and sets it
            // to false on click.
            SettingsRadioRow(
                selected = !searchSettings.showStrongNumbersInAllWords,
                label = stringResource(Res.string.bible_search_strong_marked_only),
                onClick = {
                    onSearchSettingsChange(searchSettings.copy(showStrongNumbersInAllWords = false))
                },
                textStyle = MaterialTheme.typography.bodyMedium,
            )
            // Unlike the first title, this heading has no end padding, since it sits below the
            // close button.
            Text(
                text = stringResource(Res.string.strong_number_showing_title),
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                color = colors.foreground,
                fontWeight = FontWeight.Bold,
            )
            // Edits made here go straight to the caller's callback without passing through this
            // function.
            StrongNumberShowingSettingsContent(
                settings = strongNumberShowingSettings,
                onSettingsChange = onStrongNumberShowingSettingsChange,
                replacementLexicons = replacementLexicons,
            )
        }
        // Placed after the Column, so it is drawn on top of the panel content.
        TaskDialogCloseIconButton(
            onClick = onCloseStrongShowingSettings,
            modifier = Modifier.align(Alignment.TopEnd),
            tint = colors.foreground,
        )
    }
}
