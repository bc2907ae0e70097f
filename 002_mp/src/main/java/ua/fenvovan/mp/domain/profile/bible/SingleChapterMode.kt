package ua.fenvovan.mp.domain.profile.bible

/**
 * Whether a single chapter or the entire book is shown, persisted by [storageKey].
 */
enum class SingleChapterMode(val storageKey: String) {
    ENTIRE_BOOK_ALWAYS(storageKey = "entire_book_always"),
    SINGLE_CHAPTER_ALWAYS(storageKey = "single_chapter_always"),
    SELECTED_BOOKS(storageKey = "selected_books"),
    ;

    // ENTIRE_BOOK_ALWAYS is stored as SINGLE_CHAPTER_ALWAYS; other modes are stored unchanged.
    fun normalizedForStorage(): SingleChapterMode = when (this) {
        ENTIRE_BOOK_ALWAYS -> SINGLE_CHAPTER_ALWAYS
        else -> this
    }

    companion object {
        /**
         * Null or unknown keys fall back to ENTIRE_BOOK_ALWAYS, which is the one mode
         * normalizedForStorage never returns.
         */
        fun fromStorageKey(key: String?): SingleChapterMode =
            entries.firstOrNull { it.storageKey == key } ?: ENTIRE_BOOK_ALWAYS
    }
}
