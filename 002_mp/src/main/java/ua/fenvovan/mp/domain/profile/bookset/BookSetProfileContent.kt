/*
 * Holds user book sets together with the book-order settings, and booksOrder() packs the two order
 * fields into a BibleBooksOrder.
 */
package ua.fenvovan.mp.domain.profile.bookset

import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrder
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults

data class BookSetProfileContent(
    /** User-defined book sets. */
    val customBookSets: List<CustomBookSet>,
    val moduleDefinedBooksOrder: Boolean,
    val booksOrderFallback: BibleBooksOrderFallback,
) {
    fun booksOrder(): BibleBooksOrder =
        BibleBooksOrder(
            moduleDefinedBooksOrder,
            booksOrderFallback,
        )

    companion object {
        // This getter reads the shared profile defaults on every access instead of storing one
        // instance here.
        val DEFAULT: BookSetProfileContent
            get() = ProfilePrefsDefaults.common.bookSets
    }
}
