/*
 * Integer codes saying where a copied reference goes relative to verse text; unknown codes behave
 * like NO_REFERENCE.
 */
package ua.fenvovan.mp.domain.bible.sharing

object CopyVersesReferenceType {
    const val NO_REFERENCE = 0
    const val SHORTENED_REFERENCE_AT_THE_BEGINNING = 1
    const val FULL_REFERENCE_AT_THE_BEGINNING = 2
    const val SHORTENED_REFERENCE_AT_THE_END = 3
    const val FULL_REFERENCE_AT_THE_END = 4
    const val SHORTENED_REFERENCE_BY_ITSELF = 5
}
