/*
 * Names which conversion leg, to or from the pivot, an alignment row serves.
 */
package ua.fenvovan.mp.domain.bible.versification

enum class VersificationAlignmentDirection {
    NATIVE_TO_PIVOT,
    PIVOT_TO_NATIVE,
}
