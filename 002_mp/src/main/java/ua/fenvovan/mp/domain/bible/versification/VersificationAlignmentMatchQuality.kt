package ua.fenvovan.mp.domain.bible.versification

/**
 * Quality value returned by a [VersificationAligner] conversion.
 *
 * - `EXACT`: the conversion used an imported exact alignment row for the requested
 *   direction.
 * - `PARTIAL`: the conversion used exact imported rows, but at least one boundary covers
 *   only part of a source or target verse.
 * - `APPROXIMATE`: an approximate alignment path was used and callers should surface an
 *   approximate diagnostic when appropriate.
 * - `IDENTITY`: both profiles resolve to the same canonical pivot address and no alignment
 *   row was required.
 * - `UNMAPPED`: no safe exact, approximate, or identity path exists for the requested
 *   conversion.
 */
enum class VersificationAlignmentMatchQuality {
    /**
     * Declaration order is not the combine order. Combining two legs ranks UNMAPPED, APPROXIMATE,
     * PARTIAL, EXACT, then IDENTITY, the first one present winning.
     */
    EXACT,
    PARTIAL,
    APPROXIMATE,
    IDENTITY,
    UNMAPPED,
}
