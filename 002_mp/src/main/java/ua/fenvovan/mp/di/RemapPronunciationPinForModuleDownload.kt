/*
 * Adapts the versification coordinator to a function: it passes the key and pin to the
 * classic-to-pivot remap and returns the remapped pin.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin

class RemapPronunciationPinForModuleDownload(
    private val coordinator: VersificationCoordinator,
) {
    operator fun invoke(
        key: String,
        pin: PronunciationVersePin,
    ): PronunciationVersePin = coordinator.remapClassicPronunciationPinToPivot(key, pin)
}
