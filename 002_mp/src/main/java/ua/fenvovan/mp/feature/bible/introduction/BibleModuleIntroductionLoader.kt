/*
 * Loads introduction HTML on the IO dispatcher, treats blank text as absent, and pairs the HTML
 * with a subject line for display.
 */
package ua.fenvovan.mp.feature.bible.introduction

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository

class BibleModuleIntroductionLoader(
    private val moduleDataSource: BibleModuleRepository,
    private val dispatcherProvider: DispatcherProvider,
) {
    suspend fun hasModuleIntroduction(moduleAbbreviation: String): Boolean = withContext(dispatcherProvider.io) {
        // A null or blank introduction both give false, matching the checks in load.
        moduleDataSource.loadModuleIntroduction(moduleAbbreviation)?.isNotBlank() == true
    }

    suspend fun load(
        moduleAbbreviation: String,
        bookNumber: Int,
    ): BibleModuleIntroduction? = withContext(dispatcherProvider.io) {
        // Book number 0 selects the whole-module introduction, whose subject is the module
        // description; any other number selects that book's introduction.
        if (bookNumber == MODULE_BOOK_NUMBER) {
            val html = moduleDataSource.loadModuleIntroduction(moduleAbbreviation)
                ?.takeIf { it.isNotBlank() }
                ?: return@withContext null
            BibleModuleIntroduction(moduleAbbreviation, moduleDataSource.loadInfo(moduleAbbreviation)?.description.orEmpty(), html)
        } else {
            val html = moduleDataSource.loadIntroduction(moduleAbbreviation, bookNumber)
                ?.takeIf { it.isNotBlank() }
                ?: return@withContext null
            val book = moduleDataSource.loadBookDescriptor(moduleAbbreviation, bookNumber)
            // Prefers a non-blank long name, falling back to the short name, or to an empty string
            // when no descriptor is found.
            val subject = book?.longName?.takeIf { it.isNotBlank() } ?: book?.shortName.orEmpty()
            BibleModuleIntroduction(moduleAbbreviation, subject, html)
        }
    }

    companion object {
        const val MODULE_BOOK_NUMBER = 0
    }
}
