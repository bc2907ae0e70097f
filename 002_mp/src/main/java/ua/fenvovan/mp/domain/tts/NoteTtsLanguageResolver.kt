/*
 * Turns a voice-language preference into a primary language tag for read-aloud. MatchInterface
 * uses the UI tag, and a Manual tag longer than one character is normalized and used. Auto, or a
 * Manual tag that is too short, goes to the detector. A detection counts only with confidence of
 * at least 0.55 and a tag longer than one character; otherwise the UI tag is used.
 */
package ua.fenvovan.mp.domain.tts

import ua.fenvovan.mp.common.locale.LanguageCodes

/**
 * Pure resolution logic for note TTS voice language (no Android device list).
 */
object NoteTtsLanguageResolver {

    fun resolve(
        preference: NoteTtsLanguagePreference,
        plainText: String,
        uiLanguageTag: String,
        detector: TextLanguageDetector = platformTextLanguageDetector(),
    ): String {
        when (preference) {
            NoteTtsLanguagePreference.MatchInterface -> return primaryOrEn(uiLanguageTag)
            is NoteTtsLanguagePreference.Manual -> {
                // A too-short manual tag falls through to detection.
                preference.languageTag.trim()
                    .takeIf { it.length > 1 }
                    ?.let { return LanguageCodes.primary(LanguageCodes.normalize(it)) }
            }
            NoteTtsLanguagePreference.Auto -> Unit
        }
        val detected = detector.detect(plainText)
        return if (detected != null && detected.confidence >= 0.55f && detected.languageTag.length > 1) {
            LanguageCodes.primary(LanguageCodes.normalize(detected.languageTag))
        } else {
            primaryOrEn(uiLanguageTag)
        }
    }

    private fun primaryOrEn(tag: String): String {
        // A blank or one-character UI tag, such as "" or "x", gives "en"; " en " is trimmed first.
        val normalized = tag.trim().takeIf { it.length > 1 } ?: return "en"
        return LanguageCodes.primary(LanguageCodes.normalize(normalized))
    }
}
