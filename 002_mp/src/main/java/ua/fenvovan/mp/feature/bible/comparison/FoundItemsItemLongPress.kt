package ua.fenvovan.mp.feature.bible.comparison

/** Actions available on a long press of a found item. */
enum class FoundItemsItemLongPress {
    /**
     * Declaration order fixes each constant's ordinal value.
     */
    OTHER_ACTION,
    SELECT_AND_COPY,
    SELECT,
}
