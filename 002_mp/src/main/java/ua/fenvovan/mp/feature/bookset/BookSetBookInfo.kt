package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver

/**
 * Number, abbreviation and title of a book in a Bible module.
 */
data class BookSetBookInfo(
    val bookNumber: Int,
    val abbreviation: String,
    val title: String,
) {
    companion object {
        /**
         * Resolves each book's abbreviation for one Bible module through the resolver,
         * using the given active set list when supplied and the resolver's default otherwise.
         * Books without a resolved abbreviation keep their own one.
         * Titles are left intact and the input order is preserved.
         */
        suspend fun overlayDesiredAbbreviations(
            infos: List<BookSetBookInfo>,
            moduleAbbreviation: String,
            resolver: BookAbbreviationResolver?,
            activeSetNames: List<String>? = null,
        ): List<BookSetBookInfo> {
            // No resolver or no books: the input list is returned as is.
            if (resolver == null || infos.isEmpty()) return infos
            // Each book's own abbreviation is passed as its fallback; duplicate book numbers keep
            // the last one.
            val fallbacks = infos.associate { it.bookNumber to it.abbreviation }
            val resolved = if (activeSetNames == null) {
                resolver.overlayForModule(moduleAbbreviation, fallbacks)
            } else {
                resolver.overlayForModule(moduleAbbreviation, fallbacks, activeSetNames)
            }
            return infos.map { info ->
                val abbreviation = resolved[info.bookNumber] ?: info.abbreviation
                // Unchanged books keep their original instance; only differing ones are copied.
                if (abbreviation == info.abbreviation) info else info.copy(abbreviation = abbreviation)
            }
        }
    }
}
