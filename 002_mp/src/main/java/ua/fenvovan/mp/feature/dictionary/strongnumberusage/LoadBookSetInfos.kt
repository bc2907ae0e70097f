/*
 * Builds the book list for a module. Each book descriptor becomes a BookSetBookInfo with fallback
 * names. overlayDesiredAbbreviations then applies the abbreviation sets active in profilePrefs
 * through bookAbbreviationResolver.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

suspend fun StrongNumberUsageViewModel.loadBookSetInfos(
    moduleAbbreviation: String,
): List<BookSetBookInfo> =
    if (moduleAbbreviation.isBlank()) {
        // A blank abbreviation skips the data source entirely.
        emptyList()
    } else {
        // Any exception from listing or overlaying gives an empty list, so a failure looks the
        // same as a module with no books.
        runCatching {
            // For example, shortName "", title "Gen" and longName "Genesis" give abbreviation
            // "Gen" and title "Genesis".
            moduleDataSource.listBookDescriptors(moduleAbbreviation).map { descriptor ->
                // A blank name falls back to the title, then to the other name.
                BookSetBookInfo(
                    bookNumber = descriptor.bookNumber,
                    abbreviation = descriptor.shortName.ifBlank { descriptor.title.ifBlank { descriptor.longName } },
                    title = descriptor.longName.ifBlank { descriptor.title.ifBlank { descriptor.shortName } },
                )
            }.let { bookInfos ->
                BookSetBookInfo.overlayDesiredAbbreviations(
                    infos = bookInfos,
                    moduleAbbreviation = moduleAbbreviation,
                    resolver = bookAbbreviationResolver,
                    activeSetNames = profilePrefs.bookAbbreviation.activeSetNames,
                )
            }
        }.getOrDefault(emptyList())
    }
