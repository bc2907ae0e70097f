package ua.fenvovan.mp.domain.readingplace

/**
 * Sort order for the reading places list, persisted by its [storageKey].
 */
enum class ReadingPlaceSortingType(
    val storageKey: String,
) {
    /**
     * Keys are persisted, so renaming one makes stored values fall back to UPDATED_AT.
     */
    UPDATED_AT("updated_at"),
    NAME("name"),
    ;

    companion object {
        /** Unknown or null keys fall back to [UPDATED_AT]. */
        fun fromStorageKey(key: String?): ReadingPlaceSortingType =
            entries.firstOrNull { it.storageKey == key } ?: UPDATED_AT
    }
}
