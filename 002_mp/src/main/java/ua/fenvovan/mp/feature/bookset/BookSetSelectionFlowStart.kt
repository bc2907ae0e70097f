package ua.fenvovan.mp.feature.bookset

/**
 * Determines which screen shows first when the selection flow opens.
 */
enum class BookSetSelectionFlowStart {
    /** Open on the preset list. */
    SELECTOR,
    /** Open on individual books. */
    INDIVIDUAL,
}
