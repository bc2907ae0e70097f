/*
 * Three ways to choose the speech language: automatic, follow the interface, or manual.
 */
package ua.fenvovan.mp.feature.tts

internal enum class TtsLanguageMode {
    Auto,
    MatchInterface,
    Manual,
}
