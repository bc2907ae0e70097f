package ua.fenvovan.mp.feature.bible.strong

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.locale.LanguageCodes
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
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.strong_number_showing_title

@Composable
fun StrongNumberShowingSettingsDialog(
    settings: StrongNumberShowingSettings,
    onSettingsChange: (StrongNumberShowingSettings) -> Unit,
    onDismiss: () -> Unit,
    replacementLexiconSelector: StrongReplacementLexiconSelector? = null,
) {
    // Not keyed on settings, so a new settings value arriving while the dialog is open does not
    // reset the user's edits.
    var draft by remember { mutableStateOf(settings) }
    // Installed replacement-Strong lexicons; null when no selector is supplied. Auto-picks a
    // lexicon when the stored one doesn't resolve to itself.
    val replacementLexicons = rememberReplacementLexicons(
        replacementLexiconSelector,
        settings.replacementLexiconAbbreviation,
    ) { abbreviation -> draft = draft.copy(replacementLexiconAbbreviation = abbreviation) }
    val colors = interfaceStyleColors()
    // The draft is compared with the settings this dialog was opened with, so closing without
    // edits calls only onDismiss, and onSettingsChange runs after onDismiss, only when something
    // changed.
    val apply = {
        val toApply = draft.takeIf { it != settings }
        onDismiss()
        if (toApply != null) {
            onSettingsChange(toApply)
        }
    }
    // Outside taps and back dismissal also apply the draft, the same as the close button, so every
    // way out keeps the edits.
    StandardDialog(
        onDismissRequest = apply,
        modifier = Modifier.wrapContentWidth(),
        maxWidth = UiDimensions.standardDialogMaxWidth,
    ) {
        // The header row and the content column take the width of the widest child, so the title
        // row lines up with the settings below.
        Column(modifier = Modifier.width(IntrinsicSize.Max)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = dialogHorizontalPadding(),
                        top = UiDimensions.dialogSectionSpacing,
                        end = UiDimensions.dialogHeaderEdgeInset,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StandardDialogTitle(
                    text = stringResource(Res.string.strong_number_showing_title),
                    modifier = Modifier.weight(1f),
                    false,
                )
                TaskDialogCloseIconButton(onClick = apply, tint = colors.foreground)
            }
            Column(
                modifier = Modifier
                    // Content-hugging (`wrapContentWidth`, not `fillMaxWidth`): this column shares the
                    // `IntrinsicSize.Max` width with the header Row, so it sizes to its widest row.
                    .wrapContentWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(dialogContentPadding()),
            ) {
                // Labels of inactive settings are dimmed within this dialog.
                CompositionLocalProvider(LocalDimInactiveSettingsLabels provides true) {
                    StrongNumberShowingSettingsContent(
                        settings = draft,
                        onSettingsChange = { draft = it },
                        replacementLexicons = replacementLexicons,
                    )
                }
            }
        }
    }
}

/**
 * Loads the installed replacement-Strong lexicons (null when no [selector] is supplied) and keeps a
 * choice selected: the stored abbreviation is resolved via [StrongReplacementLexiconSelector.choose],
 * and [onAutoSelected] is invoked with the result when it differs from the stored one.
 */
@Composable
fun rememberReplacementLexicons(
    selector: StrongReplacementLexiconSelector?,
    storedAbbreviation: String,
    onAutoSelected: (String) -> Unit,
): List<StrongReplacementLexicon>? {
    if (selector == null) return null
    // Empty until the load finishes, so callers see an empty list while loading and null only when
    // there is no selector.
    var lexicons by remember(selector) { mutableStateOf<List<StrongReplacementLexicon>>(emptyList()) }
    val uiLanguageCode = LanguageCodes.primary(Locale.current.toLanguageTag())
    // Read the callback through rememberUpdatedState rather than keying LaunchedEffect on it, so a
    // caller that passes a fresh lambda each composition doesn't restart the suspending load.
    val currentOnAutoSelected by rememberUpdatedState(onAutoSelected)
    // Keyed on selector only: storedAbbreviation and uiLanguageCode are taken as they were when
    // the load started, and later changes to them do not rerun the choice.
    LaunchedEffect(selector) {
        val catalog = selector.listCandidates()
        lexicons = catalog
        val chosen = StrongReplacementLexiconSelector.choose(storedAbbreviation, catalog, uiLanguageCode)
        // Called only when the resolved choice differs, so a stored abbreviation that resolves to
        // itself leaves the draft untouched.
        if (chosen != storedAbbreviation) currentOnAutoSelected(chosen)
    }
    return lexicons
}
