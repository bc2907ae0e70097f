/*
 * Immutable state holding commentary rows, installed modules, book infos and collapsed-link
 * settings; canAdd and the shown collapsed-link text are derived from these fields on each read.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

data class CommentariesInBibleTextState(
    val items: List<CommentariesInBibleTextRow> = emptyList(),
    val modules: List<InstalledModule> = emptyList(),
    val bookInfos: List<BookSetBookInfo> = emptyList(),
    val currentBookNumber: Int? = null,
    val loading: Boolean = false,
    val bookSetFlow: CommentariesInBibleTextBookSetFlow? = null,
    val collapseMultipleLinks: Boolean = false,
    val collapsedLinkText: String = "",
    val defaultCollapsedLinkText: String = "",
) {
    /**
     * False while loading, or when the modules list is empty.
     */
    val canAdd: Boolean
        get() = !loading && modules.isNotEmpty()

    fun displayedCollapsedLinkText(): String {
        // Blank text, including whitespace only, falls back to defaultCollapsedLinkText.
        return collapsedLinkText.takeIf { it.isNotBlank() } ?: defaultCollapsedLinkText
    }
}
