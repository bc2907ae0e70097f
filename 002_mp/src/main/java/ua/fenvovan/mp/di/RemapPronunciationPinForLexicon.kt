/*
 * Adapts the versification coordinator to a function: it passes the file and pin to the
 * classic-to-pivot remap and returns the remapped pin.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

class RemapPronunciationPinForLexicon(
    private val coordinator: VersificationCoordinator,
) {
    operator fun invoke(
        file: String,
        pin: PronunciationVersePin,
    ): PronunciationVersePin = coordinator.remapClassicPronunciationPinToPivot(file, pin)
}
