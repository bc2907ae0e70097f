/*
 * Loads introductions from the installed sample module through BibleModuleIntroductionLoader. A
 * book's introduction carries the book name as its subject. The module's own introduction is
 * requested with MODULE_BOOK_NUMBER, and a book with no introduction gives null.
 */
package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.feature.bible.introduction.BibleModuleIntroductionLoader

/** Job 18: the module_introduction button reads a book's (or the module's) introduction. */
class BibleModuleIntroductionTest {
    private val loader = BibleModuleIntroductionLoader(
        BibleModuleRepositorySqlite(DesktopSqliteDatabaseProvider(SampleBibleModules.install())),
        DefaultDispatcherProvider(),
    )

    @Test
    fun bookIntroductionIsTitledWithTheBookName() = runBlocking {
        // Book 500 of the sample module has an introduction, so the loader returns its HTML with
        // "John" as the subject.
        val intro = loader.load("SMPL", 500)

        assertEquals("John", intro?.subject)
        assertEquals("<p>John presents Jesus as the Word.</p>", intro?.html)
    }

    @Test
    fun moduleIntroductionUsesBookZeroAndBookWithoutOneGivesNull() = runBlocking {
        // MODULE_BOOK_NUMBER selects the module-wide text, not a book.
        assertEquals("<p>A small sample Bible.</p>", loader.load("SMPL", BibleModuleIntroductionLoader.MODULE_BOOK_NUMBER)?.html)
        // Book 10 has no introduction, so the loader returns null instead of an empty text.
        assertNull(loader.load("SMPL", 10))
    }
}
