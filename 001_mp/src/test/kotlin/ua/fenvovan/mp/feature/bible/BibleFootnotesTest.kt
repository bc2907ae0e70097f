package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.bible.module.BibleFootnotesModuleDataSource
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

/** Job 19: a footnote marker in the Bible text opens the text of the companion footnotes module. */
class BibleFootnotesTest {
    private val provider = DesktopSqliteDatabaseProvider(SampleBibleModules.install())
    private val texts = BibleModuleTextRepositoryImpl(
        moduleDataSource = BibleModuleRepositorySqlite(provider),
        footnotesDataSource = BibleFootnotesModuleDataSource(databaseProvider = provider),
    )

    @Test
    fun markerCarriesTheFootnoteOfItsVerse() = runBlocking {
        val chapter = texts.loadChapterContents("SMPL", 500, listOf(1)).single()

        val marker = chapter.blocks.flatMap { it.words }.single { it.kind == BibleContentWordKind.FOOTNOTE_MARKER }
        assertEquals(3, marker.verseNumber)
        assertTrue(chapter.footnotesByMarkerKey.values.any { "has not grasped it" in it }, chapter.footnotesByMarkerKey.toString())
    }

    @Test
    fun hiddenFootnotesAndModuleWithoutFootnotesGiveNone() = runBlocking {
        val hidden = BibleShownFeatures.DEFAULT.copy(showFootnotes = false)
        assertTrue(texts.loadChapterContents("SMPL", 500, listOf(1), shownFeatures = hidden).single().footnotesByMarkerKey.isEmpty())
        assertEquals(null, BibleFootnotesModuleDataSource(provider).loadFootnotesIndex("SSH", 500))
    }
}
