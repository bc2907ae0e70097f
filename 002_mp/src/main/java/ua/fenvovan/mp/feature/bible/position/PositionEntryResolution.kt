/*
 * Resolves a position entry to a valid reference, a pending state with no data, or an invalid
 * state with one error.
 */
package ua.fenvovan.mp.feature.bible.position

import ua.fenvovan.mp.domain.bible.BibleReference

sealed interface PositionEntryResolution {
    data class Valid(
        val reference: BibleReference,
    ) : PositionEntryResolution

    data object Pending : PositionEntryResolution

    data class Invalid(
        val error: PositionEntryError,
    ) : PositionEntryResolution
}
