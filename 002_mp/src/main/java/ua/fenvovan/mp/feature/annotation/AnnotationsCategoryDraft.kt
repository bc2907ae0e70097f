/*
 * Holds a category's editable settings; with no arguments it has a null id, a blank name,
 * colorIndex 0 and every flag false.
 */
package ua.fenvovan.mp.feature.annotation

data class AnnotationsCategoryDraft(
    val id: String? = null,
    val name: String = "",
    val colorIndex: Int = 0,
    val backgroundHighlighting: Boolean = false,
    val quickAdding: Boolean = false,
    val commentsPrecedingByDefault: Boolean = false,
    val isDefault: Boolean = false,
)
