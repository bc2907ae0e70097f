/*
 * Outcome a cascade filter step reports: none, found, or found many.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

enum class LookupFilterConclusion {
    NOT_FOUND,
    FOUND,
    FOUND_MANY,
}
