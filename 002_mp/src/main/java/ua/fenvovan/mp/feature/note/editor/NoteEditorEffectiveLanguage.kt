/*
 * Turns the note content, which may be HTML, into trimmed readable plain text and passes it with
 * the language preference, the UI language tag (empty when null) and the view model's text
 * detector to the shared resolver.
 */
package ua.fenvovan.mp.feature.note.editor

import ua.fenvovan.mp.common.text.htmlToReadablePlainText
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.NoteTtsLanguageResolver

internal fun NoteEditorViewModel.resolveEffectiveLanguage(
    preference: NoteTtsLanguagePreference,
    content: String,
    uiLanguageTag: String?,
): String {
    val plain = content.htmlToReadablePlainText().trim()
    return NoteTtsLanguageResolver.resolve(
        preference = preference,
        plainText = plain,
        uiLanguageTag = uiLanguageTag.orEmpty(),
        detector = textLanguageDetector,
    )
}
