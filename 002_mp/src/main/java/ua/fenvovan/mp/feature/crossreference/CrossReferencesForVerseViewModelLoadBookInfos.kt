/*
 * Loads book names and Bible module info for the request's module and stores them on the view
 * model. It runs inside the job started by loadBookInfos.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

/**
 * A blank abbreviation yields no books and no module info. Any failure while listing descriptors
 * yields an empty list. The names, after fallbacks, are then overlaid with preferred abbreviations
 * from the resolver and the profile's active abbreviation sets.
 */
internal suspend fun CrossReferencesForVerseViewModel.loadCrossReferencesForVerseBookInfos(bibleModuleAbbreviation: String) {
    run {
        val bookInfos = if (bibleModuleAbbreviation.isBlank()) {
            emptyList()
        } else {
            runCatching {
                moduleDataSource.listBookDescriptors(bibleModuleAbbreviation)
                    .map { bookDescriptor ->
                        // Fall back to the title, then to the other name form, when a name is blank.
                        val shortName = bookDescriptor.shortName
                            .ifBlank { bookDescriptor.title.ifBlank { bookDescriptor.longName } }
                        val longName = bookDescriptor.longName
                            .ifBlank { bookDescriptor.title.ifBlank { bookDescriptor.shortName } }
                        BookSetBookInfo(
                            bookNumber = bookDescriptor.bookNumber,
                            abbreviation = shortName,
                            title = longName,
                        )
                    }
                    .let { loaded ->
                        BookSetBookInfo.overlayDesiredAbbreviations(
                            infos = loaded,
                            bibleModuleAbbreviation,
                            bookAbbreviationResolver,
                            profilePrefs.bookAbbreviation.activeSetNames,
                        )
                    }
            }.getOrDefault(emptyList())
        }

        // Written straight to the field and read when verses infos are built for copying and
        // sharing; a failed lookup stores null.
        bibleModuleInfo = if (bibleModuleAbbreviation.isBlank()) null else {
            runCatching { moduleDataSource.loadInfo(bibleModuleAbbreviation) }.getOrNull()
        }

        // Published through the internal mutable view; bookTitleFor reads these titles.
        stateFlow.update {
            it.copy(
                bookInfos = bookInfos,
            )
        }
    }
}
