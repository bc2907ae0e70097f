package ua.fenvovan.mp.domain.tts

/**
 * Detects the dominant language of a short text sample for TTS.
 */
interface TextLanguageDetector {
    /**
     * Returns null when no language is detected.
     */
    fun detect(text: String): DetectedLanguage?
}
