/*
 * Pairs an insert string with a label string; equality compares both.
 */
package ua.fenvovan.mp.feature.bible.tts

data class IpaKey(
    val insert: String,
    val label: String,
)
