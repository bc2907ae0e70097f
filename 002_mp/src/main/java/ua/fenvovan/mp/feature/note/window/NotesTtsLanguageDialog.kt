/*
 * Shows the shared TTS language dialog under a notes-specific title and passes every other
 * argument through unchanged.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.feature.tts.TtsLanguageDialog
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.notes_tts_language_dialog_title

@Composable
internal fun NotesTtsLanguageDialog(
    initialPreference: NoteTtsLanguagePreference,
    uiLanguageCode: String,
    languageDisplayNameFor: (String) -> String,
    onDismiss: () -> Unit,
    onSave: (NoteTtsLanguagePreference) -> Unit,
) {
    // Only the title is set here, read from the generated notes resource through stringResource;
    // saving and dismissal go straight to the caller's callbacks with no extra handling.
    TtsLanguageDialog(
        initialPreference = initialPreference,
        uiLanguageCode = uiLanguageCode,
        languageDisplayNameFor = languageDisplayNameFor,
        onDismiss = onDismiss,
        onSave = onSave,
        title = stringResource(Res.string.notes_tts_language_dialog_title),
    )
}
