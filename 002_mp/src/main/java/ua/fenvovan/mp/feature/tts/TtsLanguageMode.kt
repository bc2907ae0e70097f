package ua.fenvovan.mp.feature.tts

/**
 * Mirrors the three NoteTtsLanguagePreference cases by name, in the same order.
 */
private enum class TtsLanguageMode {
    Auto,
    MatchInterface,
    Manual,
}
