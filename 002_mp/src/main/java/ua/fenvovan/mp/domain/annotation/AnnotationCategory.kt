/*
 * Describes one annotation category and its display and behaviour flags. The companion builds the
 * default category under a fixed id, which category resolution falls back to when nothing else
 * matches.
 */
package ua.fenvovan.mp.domain.annotation

data class AnnotationCategory(
    val id: String,
    val name: String,
    val colorIndex: Int = 0,
    val isDefault: Boolean = false,
    val backgroundHighlighting: Boolean = false,
    val quickAdding: Boolean = false,
    val commentsPrecedingByDefault: Boolean = false
) {
    companion object {
        const val DEFAULT_CATEGORY_ID = "default"
        const val DEFAULT_CATEGORY_NAME = "[Default category]"

        /**
         * Only the name can vary; colour index is 0 and the other flags keep their false defaults.
         */
        fun defaultCategory(
            name: String = DEFAULT_CATEGORY_NAME
        ): AnnotationCategory =
            AnnotationCategory(
                id = DEFAULT_CATEGORY_ID,
                name = name,
                colorIndex = 0,
                isDefault = true
            )
    }
}
