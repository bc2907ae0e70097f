package ua.fenvovan.mp.domain.profile.annotation

import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

/**
 * Annotations (bookmarks + highlights) portion of the profile preferences.
 */
data class AnnotationProfileContent(
    /** Id of the active bookmark/highlight collection. */
    val activeCollectionId: String,

    /** Active category id within [activeCollectionId]'s set. */
    val categoryId: String,

    /** Last category selected within the active set. */
    val lastCategoryId: String,

    val sorting: AnnotationsSorting,
    val listInfoType: AnnotationsListInfoType,

    /** Whether local text-search filtering is active. */
    val useTextSearchFilter: Boolean,

    /** Whether bookset filtering is active. */
    val useBookSetFilter: Boolean,

    /** Whether to show the category always. */
    val showCategoryAlways: Boolean,

    /** Active bookset selection. */
    val bookSet: BookSetSelection,

    /** Whether bookmark/highlight rows show timestamps. */
    val showTimestamps: Boolean,

    /** Whether the comment entry starts maximized. */
    val maximizeCommentEntry: Boolean,
) {
    /**
     * Example: collectionIdFromClassic("bookmarks"), ("  ") and (null) all give "main"; "study"
     * stays "study". Non-blank stems are not trimmed, so " study" keeps its space.
     */
    companion object {
        /**
         * Evaluated on every access rather than stored, so it always reflects whatever
         * ProfilePrefsDefaults.common holds at that moment.
         */
        val DEFAULT: AnnotationProfileContent
            get() = ProfilePrefsDefaults.common.annotation

        /** Default collection id — the "Main" static bookmark set. */
        const val DEFAULT_COLLECTION_ID: String = "main"

        /** Classic file stem of the default "Main" bookmark set. */
        const val CLASSIC_DEFAULT_SET_STEM: String = "bookmarks"

        /**
         * Maps a classic set file stem to a collection id. The default
         * classic stem, a blank stem and null all map to
         * [DEFAULT_COLLECTION_ID]; any other stem is kept as the id.
         */
        fun collectionIdFromClassic(classicFileStem: String?): String =
            classicFileStem?.takeIf { it.isNotBlank() }
                ?.let { if (it == CLASSIC_DEFAULT_SET_STEM) DEFAULT_COLLECTION_ID else it }
                ?: DEFAULT_COLLECTION_ID
    }
}
