/*
 * Follows verse remarks from storage up to the window view model. It covers saving, editing and
 * per-book listing, the remark marker in the laid-out chapter text, reading and extending a
 * remarks table that lacks date columns, and moving a remark to another word. Most tests use a
 * repository over a temp folder. The last test goes through the app test graph and its data folder
 * instead.
 */
package ua.fenvovan.mp.data.bible.markup

import androidx.compose.ui.unit.Density
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.common.dispatcher.DefaultDispatcherProvider
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleRemarkChanges
import ua.fenvovan.mp.domain.bible.markup.BibleVerseRemark
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema
import ua.fenvovan.mp.feature.bible.SampleBibleModules
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollChapterLayoutPlanner
import ua.fenvovan.mp.feature.bible.rendering.StyleBibleTextAppearance
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible

/** Job 40: remarks on verses share the module's markup SQLite file with the highlights and are marked in the text. */
class BibleRemarksStorageTest {
    /**
     * A temp root per test instance keeps each test's markup files apart.
     */
    private val root = Files.createTempDirectory("remarks")
    private val repository = BibleMarkupRepositorySqlite(DesktopSqliteDatabaseProvider(root), DefaultDispatcherProvider())
    /**
     * Verse 3:16 with word 0, the key several tests attach remarks to in book 500.
     */
    private val john316 = BibleWordKey(chapterNumber = 3, verseNumber = 16, wordNumber = 0)

    @Test
    fun editedRemarkKeepsItsCreationDateAndIsListedPerBook() = runBlocking<Unit> {
        val first = BibleRemarkChanges.buildSavedRemark(null, "love", nowIso = "2026-01-01T00:00:00Z")
        repository.setRemark("SMPL", 500, john316, first)
        // A second remark in book 10 lets the listing show book order: 10 comes before 500.
        repository.setRemark("SMPL", 10, BibleWordKey(chapterNumber = 1, verseNumber = 1, wordNumber = 0), BibleVerseRemark("beginning"))

        // The edit passes the first remark as the previous one, which is what lets the creation
        // time carry over into the stored result.
        val edited = BibleRemarkChanges.buildSavedRemark(first, "so loved", nowIso = "2026-02-01T00:00:00Z")
        repository.setRemark("SMPL", 500, john316, edited)

        val stored = repository.loadChapterMarkup("SMPL", 500, 3).remarks.getValue(john316)
        // The stored remark has the edited text, the first save's creation time and the edit's
        // change time.
        assertEquals(BibleVerseRemark("so loved", "2026-01-01T00:00:00Z", "2026-02-01T00:00:00Z"), stored)
        // Without a filter both books are listed in ascending number; with setOf(500) only that
        // book's remark comes back.
        assertEquals(listOf(10, 500), repository.listRemarks("SMPL").map { it.bookNumber })
        assertEquals(listOf("so loved"), repository.listRemarks("SMPL", setOf(500)).map { it.remark.text })

        repository.removeRemark("SMPL", 500, john316)
        // After removal only book 10 is left.
        assertEquals(listOf(10), repository.listRemarks("SMPL").map { it.bookNumber })
    }

    @Test
    fun storedRemarkIsMarkedAfterItsWordInTheText() = runBlocking<Unit> {
        // The sample modules are written into the same root, so the text repository and the markup
        // repository read one folder.
        SampleBibleModules.install(root)
        val chapter = BibleModuleTextRepositoryImpl(BibleModuleRepositorySqlite(DesktopSqliteDatabaseProvider(root)))
            .loadChapterContents("SMPL", 10, listOf(1)).single()
        // The word number of 'began' is looked up in the loaded chapter, not fixed, so the remark
        // key follows the module's own numbering.
        val began = chapter.blocks.flatMap { it.words }.single { it.text == "began" }
        repository.setRemark("SMPL", 10, BibleWordKey(1, 1, began.wordNumber), BibleVerseRemark("first of all"))
        val style = testGraph().appearanceStyleRepository.ensureDefaultStyle("2026-12-16T10:00:00Z")
        val appearance = StyleBibleTextAppearance(style.bible, style.resolvedBibleBackgroundColor(), false, Density(1f), true)
        val markup = repository.loadChapterMarkup("SMPL", 10, 1)

        // The chapter is laid out from the window's state, as the Bible text does.
        fun laidOutWords(showRemarks: Boolean) = BibleScrollChapterLayoutPlanner.layoutBlocks(
            BibleWindowState(
                chapterContents = listOf(chapter),
                chapterMarkup = mapOf(1 to markup),
                appliedShownFeatures = BibleShownFeatures.DEFAULT.copy(showRemarks = showRemarks),
            ),
            chapter,
            appearance,
        ).flatMap { it.words }
        // With remarks shown, the word right after 'began' must be the marker: kind REMARK_MARKER,
        // text '(1.1)', and the remark text as its content.
        val shown = laidOutWords(showRemarks = true)
        val marker = shown[shown.indexOfFirst { it.text == "began" } + 1]
        assertEquals(Triple(BibleContentWordKind.REMARK_MARKER, "(1.1)", "first of all"), Triple(marker.kind, marker.text, marker.markerContent))
        // With showRemarks off, the layout must contain no marker at all.
        assertTrue(laidOutWords(showRemarks = false).none { it.kind == BibleContentWordKind.REMARK_MARKER })
    }

    @Test
    fun remarksTableWithoutDateColumnsIsReadAndUpgraded() = runBlocking<Unit> {
        // Builds a markup file by hand with raw JDBC: a remarks table with position and text
        // columns only, no date columns, and one row.
        val file = root.resolve(ModuleStorageSchema.markupDatabasePath("OLD"))
        Files.createDirectories(file.parent)
        DriverManager.getConnection("jdbc:sqlite:$file").use { connection ->
            connection.createStatement().use { statement ->
                statement.execute(
                    "CREATE TABLE remarks (book_number NUMERIC, chapter_number NUMERIC, verse_number NUMERIC, " +
                        "word_number NUMERIC, remark TEXT)",
                )
                statement.execute("INSERT INTO remarks VALUES (500, 3, 16, 0, 'old')")
            }
        }

        // The old row must read back with text alone. Saving a new remark then has to work on that
        // table, and both rows are listed in order.
        assertEquals(BibleVerseRemark("old"), repository.loadChapterMarkup("OLD", 500, 3).remarks.getValue(john316))
        repository.setRemark("OLD", 500, BibleWordKey(chapterNumber = 3, verseNumber = 17, wordNumber = 0), BibleVerseRemark("new", "c", "m"))
        assertEquals(listOf("old", "new"), repository.listRemarks("OLD").map { it.remark.text })
    }

    @Test
    fun remarkMovedToAnotherWordKeepsItsCreationDate() = runBlocking<Unit> {
        // Writes module RMV into the app data folder that testGraph reads from.
        writeBible(appDataFolder(), "RMV")
        val graph = testGraph()
        val moved = BibleWordKey(chapterNumber = 3, verseNumber = 16, wordNumber = 2)
        graph.bibleMarkupRepository.setRemark("RMV", 500, john316, BibleVerseRemark("love", "2026-01-01T00:00:00Z", "2026-01-01T00:00:00Z"))
        // The window loads RMV at 3:16 and applies the default shown features at once; the wait
        // ends when the remark appears in chapter 3's markup, or fails after 10 seconds.
        val window = graph.workspaceScreenDependencies.bibleWindow.viewModelForWindow("remark-move")
        window.onEvent(BibleWindowUiEvent.Load("RMV", BibleReference(500, 3, 16, moduleAbbreviation = "RMV")))
        window.onEvent(BibleWindowUiEvent.QueueShownFeaturesChange(BibleShownFeatures.DEFAULT, immediate = true))
        withTimeout(10_000) { window.state.first { it.chapterMarkup[3]?.remarks?.containsKey(john316) == true } }

        // Tap, edit, move the anchor to word 2 and save: the remark must then sit only under the
        // new key and keep its creation time.
        window.onEvent(BibleWindowUiEvent.RemarkMarkerTapped(john316))
        window.onEvent(BibleWindowUiEvent.RemarkEditorEditRequested)
        window.onEvent(BibleWindowUiEvent.RemarkEditorAnchorMoved(moved))
        window.onEvent(BibleWindowUiEvent.RemarkEditorSaveRequested)

        val remarks = window.state.value.chapterMarkup.getValue(3).remarks
        assertEquals(listOf(moved), remarks.keys.toList())
        assertEquals("2026-01-01T00:00:00Z", remarks.getValue(moved).dateCreatedIso)
    }
}
