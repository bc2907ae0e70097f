/*
 * Two modes for the memorize list: passages still to learn, or already memorized.
 */
package ua.fenvovan.mp.feature.memorize

enum class MemorizeListMode {
    TO_MEMORIZE,
    MEMORIZED,
}
