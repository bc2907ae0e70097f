/*
 * Sort orders for the memorize list: by date added or memorized, each ascending or descending, or
 * by Bible position.
 */
package ua.fenvovan.mp.feature.memorize

enum class MemorizeListSorting {
    DATE_ADDED_DESC,
    DATE_ADDED_ASC,
    BIBLE_POSITION,
    DATE_MEMORIZED_DESC,
    DATE_MEMORIZED_ASC,
}
