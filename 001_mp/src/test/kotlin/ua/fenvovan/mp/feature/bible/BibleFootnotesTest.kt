/*
 * Checks footnote markers at two levels. At the repository level it uses the sample modules. It
 * also drives a Bible window view model from the test graph over modules written for this test.
 * For the window test, a Bible module and a companion file with the .commentaries name and an
 * is_footnotes row in its info table are written to the data folder. The window loads 500 1:1,
 * then a tap on the marker is sent twice: once with the default balloon usage, and once after
 * SyncBalloonUsage turns footnote balloons off.
 */
package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.data.bible.module.BibleFootnotesModuleDataSource
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeModule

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
        // Chapter 1 of John in the sample module has exactly one marker, and it sits on verse 3.
        assertEquals(3, marker.verseNumber)
        // The footnote text is kept in footnotesByMarkerKey on the chapter, not in the words.
        assertTrue(chapter.footnotesByMarkerKey.values.any { "has not grasped it" in it }, chapter.footnotesByMarkerKey.toString())
    }

    @Test
    fun hiddenFootnotesAndModuleWithoutFootnotesGiveNone() = runBlocking {
        val hidden = BibleShownFeatures.DEFAULT.copy(showFootnotes = false)
        // With showFootnotes off, the chapter is loaded without any footnote texts.
        assertTrue(texts.loadChapterContents("SMPL", 500, listOf(1), shownFeatures = hidden).single().footnotesByMarkerKey.isEmpty())
        // The subheadings module SSH has no footnote index for book 500, so the lookup returns
        // null.
        assertEquals(null, BibleFootnotesModuleDataSource(provider).loadFootnotesIndex("SSH", 500))
    }

    @Test
    fun markerTapOpensTheBalloonOrWithBalloonsOffTheCommentaryWindow() = runBlocking {
        // The verse text ends with the marker [1] inside f tags, which the loader turns into a
        // FOOTNOTE_MARKER word.
        writeModule(
            appDataFolder(), "FNTB.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('language', 'en'), ('description', 'Footnote tap Bible')",
            "CREATE TABLE books (book_number NUMERIC, short_name TEXT, long_name TEXT)",
            "INSERT INTO books VALUES (500, 'John', 'John')",
            "CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)",
            "INSERT INTO verses VALUES (500, 1, 1, 'The light shines.<f>[1]</f>')",
        )
        // The marker column '[1]' matches the marker in the verse. The range 1:1 to 1:1 ties the
        // footnote to that verse.
        writeModule(
            appDataFolder(), "FNTB.commentaries.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('is_footnotes', 'true'), ('description', 'Footnote tap footnotes')",
            "CREATE TABLE commentaries (book_number NUMERIC, chapter_number_from NUMERIC, verse_number_from NUMERIC, " +
                "chapter_number_to NUMERIC, verse_number_to NUMERIC, marker TEXT, text TEXT)",
            "INSERT INTO commentaries VALUES (500, 1, 1, 1, 1, '[1]', 'Or: gives light.')",
        )
        // A fresh window id gives a view model with no earlier state.
        val window = testGraph().workspaceScreenDependencies.bibleWindow.viewModelForWindow("footnote-tap")
        window.onEvent(BibleWindowUiEvent.Load("FNTB", BibleReference(moduleAbbreviation = "FNTB", bookNumber = 500, chapterNumber = 1, verseNumber = 1)))
        // immediate = true applies the default features at once, with footnotes shown.
        window.onEvent(BibleWindowUiEvent.QueueShownFeaturesChange(BibleShownFeatures.DEFAULT, immediate = true))
        // Loading runs asynchronously, so the test polls every 50 ms, for up to 10 s, until
        // chapters appear.
        withTimeout(10_000) { while (window.state.value.chapterContents.isEmpty()) delay(50) }
        val marker = window.state.value.chapterContents.flatMap { it.blocks }.flatMap { it.words }
            .single { it.kind == BibleContentWordKind.FOOTNOTE_MARKER }
        // The tap event is built from the loaded marker word's own key, kind, text and
        // markerContent.
        val tap = BibleWindowUiEvent.WordActivated(
            wordKey = marker.key,
            activationType = BibleContentWordActivationType.TAP,
            wordKind = marker.kind,
            wordText = marker.text,
            markerContent = marker.markerContent,
        )

        window.onEvent(tap)
        // With the default balloon usage, the tap fills footnoteViewer with the HTML of the
        // footnote.
        assertTrue("gives light" in window.state.value.footnoteViewer?.html.orEmpty(), window.state.value.footnoteViewer.toString())

        // The profile's "footnotes in balloon" off: the footnote goes to a commentary window instead.
        window.onEvent(
            BibleWindowUiEvent.SyncBalloonUsage(
                openingInBalloonFootnote = false, openingInBalloonCommentary = true, isBibleWindowMaximized = false,
                hasCommentaryWindow = false, hasShownDictionaryWindow = false, hasShownLexiconWindow = false,
                shownDictionaryWindowCount = 0, firstShownDictionaryStrongLexiconMode = false,
                firstShownDictionaryModuleAbbreviation = "", firstShownLexiconModuleAbbreviation = "",
            ),
        )
        // The same tap is sent again after footnote balloons were switched off.
        window.onEvent(tap)
        assertNull(window.state.value.footnoteViewer)
        val open = window.state.value.pendingOpenInCommentaryWindow
        // The commentary-window request names the Bible module FNTB, verse 1 and the tapped marker
        // "[1]".
        assertEquals(Triple("FNTB", 1, "[1]"), Triple(open?.moduleAbbreviation, open?.reference?.verseNumber, open?.tappedFootnoteMarker))
    }
}
