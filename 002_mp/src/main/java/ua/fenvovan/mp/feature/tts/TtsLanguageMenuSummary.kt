/*
 * Builds the one-line summary shown for the text-to-speech language menu from the stored
 * preference. Auto shows a fixed string. The other two cases fill a localized template with a
 * language name that the caller's languageDisplayNameFor function produces.
 */
package ua.fenvovan.mp.feature.tts

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.notes_tts_language_menu
import ua.fenvovan.mp.shared.generated.resources.notes_tts_language_menu_auto
import ua.fenvovan.mp.shared.generated.resources.notes_tts_language_menu_ui

/**
 * Must be called from composition because stringResource reads resources for the current
 * composition. uiLanguageCode is used only in the MatchInterface case.
 */
@Composable
fun ttsLanguageMenuSummary(
    preference: NoteTtsLanguagePreference,
    uiLanguageCode: String,
    languageDisplayNameFor: (String) -> String,
): String =
    when (preference) {
        NoteTtsLanguagePreference.Auto ->
            stringResource(Res.string.notes_tts_language_menu_auto)
        // Names the interface language. For Manual, the stored languageTag is named instead.
        NoteTtsLanguagePreference.MatchInterface ->
            stringResource(
                Res.string.notes_tts_language_menu_ui,
                languageDisplayNameFor(uiLanguageCode),
            )
        is NoteTtsLanguagePreference.Manual ->
            stringResource(
                Res.string.notes_tts_language_menu,
                languageDisplayNameFor(preference.languageTag),
            )
    }
