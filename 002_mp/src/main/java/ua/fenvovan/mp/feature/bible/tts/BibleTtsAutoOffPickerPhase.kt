/*
 * Enumerates three picker phases, Main, Until and Duration, with no data attached.
 */
package ua.fenvovan.mp.feature.bible.tts

internal enum class BibleTtsAutoOffPickerPhase { Main, Until, Duration }
