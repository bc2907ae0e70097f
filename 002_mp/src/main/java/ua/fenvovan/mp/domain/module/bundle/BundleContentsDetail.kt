/*
 * Holds a bundle's info HTML and its categories, both empty by default, and flattens them into
 * non-blank strings for searching.
 */
package ua.fenvovan.mp.domain.module.bundle

import ua.fenvovan.mp.common.text.htmlToReadablePlainText

data class BundleContentsDetail(
    val infoHtml: String = "",
    val categories: List<BundleContentsCategory> = emptyList()
) {
    /**
     * A list holding only categories with no entries still makes this false.
     */
    fun isEmpty(): Boolean {
        return infoHtml.isBlank() && categories.isEmpty()
    }

    /**
     * Gives the info plain text first, then each entry's name and then its description, in
     * category order, skipping blanks.
     */
    fun searchableTexts(): List<String> {
        return buildList {
            val infoPlainText = infoHtml.htmlToReadablePlainText()
            if (infoPlainText.isNotBlank()) {
                add(infoPlainText)
            }
            for (category in categories) {
                for (entry in category.entries) {
                    if (entry.displayName.isNotBlank()) {
                        add(entry.displayName)
                    }
                    if (entry.description.isNotBlank()) {
                        add(entry.description)
                    }
                }
            }
        }
    }
}
