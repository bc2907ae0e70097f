/*
 * Shows a dialog for choosing which interlinear rows are displayed and, when the host passes a
 * selector, which replacement lexicon feeds the dictionary rows. The dialog holds the row flags
 * and the lexicon abbreviation as local drafts. It hands them to InterlinearRowsSettingsContent,
 * which writes every toggle and lexicon pick back into those drafts through callbacks. Nothing
 * reaches the caller until the dialog closes: finish then dismisses it and reports both drafts in
 * one onSettingsChange call, and only if either differs from the values the dialog was opened
 * with.
 */
package ua.fenvovan.mp.feature.bible.interlinear

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.control.LocalDimInactiveSettingsLabels
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogCloseIconButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexicon
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.profile.bible.InterlinearRowsSettings
import ua.fenvovan.mp.feature.bible.strong.StrongReplacementLexiconFromRow
import ua.fenvovan.mp.feature.bible.strong.rememberReplacementLexicons
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_explanation
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_lexeme
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_morphology
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_pronunciation
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_short_definition
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_strong_number
import ua.fenvovan.mp.shared.generated.resources.interlinear_row_transliteration
import ua.fenvovan.mp.shared.generated.resources.interlinear_rows_title

@Composable
fun InterlinearRowsSettingsDialog(
    settings: InterlinearRowsSettings,
    lexiconAbbreviation: String,
    onSettingsChange: (InterlinearRowsSettings, String) -> Unit,
    onDismiss: () -> Unit,
    replacementLexiconSelector: StrongReplacementLexiconSelector? = null
) {
    // The draft is seeded once from settings and kept across recompositions, so a new settings
    // argument does not reset edits already made while the dialog stays open.
    val draft = remember { mutableStateOf(settings) }
    val lexiconDraft = remember { mutableStateOf(lexiconAbbreviation) }
    // The lambda lets the helper write an abbreviation straight into the draft. The returned list
    // may be null, and the content treats null as a host without the lexicon picker.
    val replacementLexicons = rememberReplacementLexicons(
        replacementLexiconSelector,
        lexiconAbbreviation,
        { abbreviation -> lexiconDraft.value = abbreviation }
    )
    val colors = interfaceStyleColors()
    // Every close path runs through here, so changes are applied on close and nothing offers to
    // discard them. The comparison uses equals on the settings and the abbreviation. For example,
    // switching explanation on and then off again leaves the draft equal to settings, so no change
    // is reported. The drafts are copied into locals before onDismiss runs, and the host is
    // notified only after the dismissal.
    fun finish() {
        val changed = draft.value != settings || lexiconDraft.value != lexiconAbbreviation
        val rowsToApply = draft.value
        val lexiconToApply = lexiconDraft.value
        onDismiss()
        if (changed) {
            onSettingsChange(rowsToApply, lexiconToApply)
        }
    }

    // Both the outside-dismiss request and the close button call finish, so each of them commits
    // the drafts.
    StandardDialog(
        onDismissRequest = ::finish,
        // The dialog width hugs its content. The column below carries IntrinsicSize.Max so every
        // full-width child sizes to the content's widest child instead of the dialog.
        modifier = Modifier.wrapContentWidth(),
        minWidth = 0.dp,
        maxWidth = UiDimensions.standardDialogMaxWidth
    ) {
        Column(modifier = Modifier.width(IntrinsicSize.Max)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = dialogHorizontalPadding(),
                        top = UiDimensions.dialogSectionSpacing,
                        end = UiDimensions.dialogHeaderEdgeInset
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight gives the title all the width the close button leaves, which keeps
                // the button at the row's end.
                StandardDialogTitle(
                    text = stringResource(Res.string.interlinear_rows_title),
                    modifier = Modifier.weight(1f),
                    false
                )
                TaskDialogCloseIconButton(onClick = ::finish, tint = colors.foreground)
            }

            // Only this inner column scrolls, so the header row with the close button stays in
            // view while a long row list scrolls.
            Column(
                modifier = Modifier
                    .wrapContentWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(dialogContentPadding())
            ) {
                // Inactive row labels are rendered dimmed.
                CompositionLocalProvider(LocalDimInactiveSettingsLabels provides true) {
                    // Each toggle replaces draft.value with a copied settings object, and that
                    // recomposes the content with the new flags. A lexicon pick updates
                    // lexiconDraft the same way.
                    InterlinearRowsSettingsContent(
                        settings = draft.value,
                        onSettingsChange = { draft.value = it },
                        lexiconAbbreviation = lexiconDraft.value,
                        onLexiconSelected = { lexiconDraft.value = it },
                        replacementLexicons = replacementLexicons
                    )
                }
            }
        }
    }
}

/**
 * The interlinear row selector's body:
 *
 * - rows whose value only exists under a chosen dictionary (lexeme, transliteration, pronunciation,
 *   short definition) gate on the "replacement lexicon" row;
 * - the explanation row is always available;
 * - the Strong number and morphology rows keep their own switches.
 */
@Composable
private fun InterlinearRowsSettingsContent(
    settings: InterlinearRowsSettings,
    onSettingsChange: (InterlinearRowsSettings) -> Unit,
    lexiconAbbreviation: String,
    onLexiconSelected: (String) -> Unit,
    replacementLexicons: List<StrongReplacementLexicon>?
) {
    Column(modifier = Modifier.width(IntrinsicSize.Max)) {
        SettingsSwitchRow(
            checked = settings.showExplanation,
            label = stringResource(Res.string.interlinear_row_explanation),
            onCheckedChange = { showExplanation ->
                onSettingsChange(settings.copy(showExplanation = showExplanation))
            },
            textStyle = MaterialTheme.typography.bodyMedium
        )
        // The picker row appears only when the host supplied a lexicon list.
        if (replacementLexicons != null) {
            StrongReplacementLexiconFromRow(
                selectedAbbreviation = lexiconAbbreviation,
                lexicons = replacementLexicons,
                onLexiconSelected = onLexiconSelected
            )
        }
        // Until a lexicon is chosen the dictionary-fed group stays out of the list; hosts without
        // the replacement-lexicon row always show it.
        val hasReplacementLexicon = replacementLexicons == null || lexiconAbbreviation.isNotBlank()
        // Hiding the group does not clear its flags. For example, with a list present and a blank
        // abbreviation, showLexeme keeps whatever value it had. If a lexicon is chosen later, the
        // four rows reappear with their earlier states.
        if (hasReplacementLexicon) {
            InterlinearLexiconRows(settings, onSettingsChange)
        }
        // The Strong number and morphology switches sit outside the lexicon gate. Each one changes
        // only its own field through copy and leaves every other flag as it was.
        SettingsSwitchRow(
            checked = settings.showStrongNumber,
            label = stringResource(Res.string.interlinear_row_strong_number),
            onCheckedChange = { showStrongNumber ->
                onSettingsChange(settings.copy(showStrongNumber = showStrongNumber))
            },
            textStyle = MaterialTheme.typography.bodyMedium
        )
        SettingsSwitchRow(
            checked = settings.showMorphology,
            label = stringResource(Res.string.interlinear_row_morphology),
            onCheckedChange = { showMorphology ->
                onSettingsChange(settings.copy(showMorphology = showMorphology))
            },
            textStyle = MaterialTheme.typography.bodyMedium
        )
    }
}

/** The four dictionary-fed rows. */
@Composable
private fun InterlinearLexiconRows(
    settings: InterlinearRowsSettings,
    onSettingsChange: (InterlinearRowsSettings) -> Unit
) {
    // Filling the width here works because the outer column is sized by IntrinsicSize.Max, so
    // these rows stretch to the widest row in the list rather than to the dialog.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Each switch builds a new settings object from the one passed in, with just its own flag
        // replaced. Because that object is the current draft, earlier toggles in the same session
        // are kept.
        SettingsSwitchRow(
            checked = settings.showLexeme,
            label = stringResource(Res.string.interlinear_row_lexeme),
            onCheckedChange = { showLexeme ->
                onSettingsChange(settings.copy(showLexeme = showLexeme))
            },
            textStyle = MaterialTheme.typography.bodyMedium
        )
        SettingsSwitchRow(
            checked = settings.showTransliteration,
            label = stringResource(Res.string.interlinear_row_transliteration),
            onCheckedChange = { showTransliteration ->
                onSettingsChange(settings.copy(showTransliteration = showTransliteration))
            },
            textStyle = MaterialTheme.typography.bodyMedium
        )
        SettingsSwitchRow(
            checked = settings.showPronunciation,
            label = stringResource(Res.string.interlinear_row_pronunciation),
            onCheckedChange = { showPronunciation ->
                onSettingsChange(settings.copy(showPronunciation = showPronunciation))
            },
            textStyle = MaterialTheme.typography.bodyMedium
        )
        SettingsSwitchRow(
            checked = settings.showShortDefinition,
            label = stringResource(Res.string.interlinear_row_short_definition),
            onCheckedChange = { showShortDefinition ->
                onSettingsChange(settings.copy(showShortDefinition = showShortDefinition))
            },
            textStyle = MaterialTheme.typography.bodyMedium
        )
    }
}
