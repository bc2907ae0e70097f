package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.dictionary.DictionaryRepositorySqlite
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType

/** Job 21: a tapped word carries its Strong's number, whose lexicon article the balloon shows. */
class TappedWordLookupTest {
    private val provider = DesktopSqliteDatabaseProvider(SampleBibleModules.install())
    private val texts = BibleModuleTextRepositoryImpl(BibleModuleRepositorySqlite(provider))
    private val lexicon = DictionaryRepositorySqlite(provider)

    @Test
    fun tappedWordLeadsToItsLexiconArticle() = runBlocking {
        val words = texts.loadChapterContents("SMPL", 10, listOf(1)).single().blocks.flatMap { it.words }
        val began = words.single { it.text == "began" }
        assertTrue(BibleContentWordActivationType.TAP in began.activationKinds)

        // An Old Testament book gives the Hebrew prefix to the module's bare number.
        assertEquals("H7225", began.attachedStrongNumbers)
        val article = lexicon.loadEntry("STRG", began.attachedStrongNumbers!!)
        assertEquals("beginning", article?.shortDefinition)
        assertNull(lexicon.loadEntry("STRG", "H9999"))
    }
}
