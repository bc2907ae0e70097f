package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.data.subheading.SubheadingsRepositorySqlite

/** Job 20: subheadings of a .subheadings module are listed per book and per chapter. */
class SubheadingsTest {
    private val repository = SubheadingsRepositorySqlite(DesktopSqliteDatabaseProvider(SampleBibleModules.install()))

    @Test
    fun bookListGivesEverySubheadingWithItsPlaceInOrder() = runBlocking {
        val list = repository.loadSubheadingsForBook("SSH", 500)

        assertEquals(listOf("Prologue", "The light", "A wedding"), list.map { it.text })
        assertEquals(listOf(1 to 1, 1 to 3, 2 to 1), list.map { it.reference.chapterNumber to it.reference.verseNumber })
    }

    @Test
    fun otherBookAndMissingModuleGiveNone() = runBlocking {
        assertTrue(repository.loadSubheadingsForChapter("SSH", 10, 1).isEmpty())
        assertTrue(repository.loadSubheadingsForBook("NONE", 500).isEmpty())
    }
}
