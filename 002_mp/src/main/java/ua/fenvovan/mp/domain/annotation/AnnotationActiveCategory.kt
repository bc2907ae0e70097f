/*
 * Chooses which category id to use. Each candidate is kept only if the collection has a category
 * with that id; otherwise it falls back to the collection's default category, then to the fixed
 * default id.
 */
package ua.fenvovan.mp.domain.annotation

object AnnotationActiveCategory {

    fun resolveCategoryId(
        profileCategoryId: String,
        collection: AnnotationCollection
    ): String {
        // Blank text and the value "all" both count as no choice.
        val fromProfile = profileCategoryId
            .trim()
            .takeIf { it.isNotEmpty() && it != "all" }

        if (fromProfile != null && collection.category(fromProfile) != null) {
            return fromProfile
        }
        return collection.defaultCategory()?.id ?: AnnotationCategory.DEFAULT_CATEGORY_ID
    }

    /**
     * For a new annotation, the last used category wins over the profile's category.
     */
    fun resolveNewAnnotationCategoryId(
        lastCategoryId: String,
        profileCategoryId: String,
        collection: AnnotationCollection
    ): String {
        val fromLast = lastCategoryId
            .trim()
            .takeIf { it.isNotEmpty() && it != "all" }

        if (fromLast != null && collection.category(fromLast) != null) {
            return fromLast
        }
        return resolveCategoryId(profileCategoryId, collection)
    }
}
