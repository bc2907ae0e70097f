/*
 * Names the window kinds, each with a string key for storage.
 */
package ua.fenvovan.mp.domain.tts

enum class TtsWindowKind(val storageKey: String) {
    BIBLE("bible"),
    COMMENTARY("commentary"),
    DICTIONARY("dictionary"),
    NOTES("notes"),
}
