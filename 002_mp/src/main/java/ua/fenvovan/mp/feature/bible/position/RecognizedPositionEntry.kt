/*
 * Models a recognized position as either one Bible reference, held in Single, or a Range marker
 * that carries no reference.
 */
package ua.fenvovan.mp.feature.bible.position

import ua.fenvovan.mp.domain.bible.BibleReference

sealed interface RecognizedPositionEntry {
    data class Single(
        val reference: BibleReference,
    ) : RecognizedPositionEntry

    data object Range : RecognizedPositionEntry
}
