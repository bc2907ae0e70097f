/*
 * Checks that Strong's numbers tagged in Bible text reach the lexicon and dictionary lookups. The
 * first test reads the sample SMPL and STRG files directly. The others write extra Bible, lexicon
 * and dictionary modules into appDataFolder(), build a desktop graph, load a Bible window and send
 * it a double-tap WordActivated event through tapWord. Results appear in the window's pending
 * fields: a topic to open, a fan-out to shown windows, a list of candidates, or a patch that the
 * test forwards to the workspace view model to turn a Strong's balloon. Every wait runs under
 * withTimeout, so a missing result fails the test instead of hanging.
 */
package ua.fenvovan.mp.feature.bible

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.data.bible.module.BibleModuleRepositorySqlite
import ua.fenvovan.mp.data.bible.module.BibleModuleTextRepositoryImpl
import ua.fenvovan.mp.data.dictionary.DictionaryRepositorySqlite
import ua.fenvovan.mp.data.sqlite.DesktopSqliteDatabaseProvider
import ua.fenvovan.mp.di.AppGraph
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeModule
import ua.fenvovan.mp.workspace.ui.WorkspaceUiEvent
import ua.fenvovan.mp.workspace.ui.dispatchWorkspaceUiEvent

/** Job 21: a tapped word carries its Strong's number, whose lexicon article the balloon shows. */
class TappedWordLookupTest {
    /**
     * One provider over the sample temp folder is shared by the text and lexicon repositories, so
     * both read the same SMPL and STRG files.
     */
    private val provider = DesktopSqliteDatabaseProvider(SampleBibleModules.install())
    private val texts = BibleModuleTextRepositoryImpl(BibleModuleRepositorySqlite(provider))
    private val lexicon = DictionaryRepositorySqlite(provider)

    @Test
    fun tappedWordLeadsToItsLexiconArticle() = runBlocking {
        // Genesis chapter 1 of SMPL. The words of all blocks are flattened so "began" can be found
        // wherever it sits; single throws unless it occurs exactly once.
        val words = texts.loadChapterContents("SMPL", 10, listOf(1)).single().blocks.flatMap { it.words }
        val began = words.single { it.text == "began" }
        assertTrue(BibleContentWordActivationType.TAP in began.activationKinds)

        // An Old Testament book gives the Hebrew prefix to the module's bare number.
        assertEquals("H7225", began.attachedStrongNumbers)
        // The number is used as the STRG topic exactly as it comes, so the entry is found only if
        // the word's number equals the stored H7225.
        val article = lexicon.loadEntry("STRG", began.attachedStrongNumbers!!)
        assertEquals("beginning", article?.shortDefinition)
        // A number the lexicon lacks gives null, not an exception.
        assertNull(lexicon.loadEntry("STRG", "H9999"))
    }

    @Test
    fun wordTapWithoutDictionaryWindowOpensTheLexiconTopic() = runBlocking {
        val window = tappedWordWindow()
        // In TWLB, "began" carries 9871, which only TWLX holds, as H9871.
        tapWord(window, "began")

        val open = withTimeout(10_000) {
            // The window fills pendingOpenDictionaryTopic some time after the tap, so the field is
            // polled every 50 ms.
            while (window.state.value.pendingOpenDictionaryTopic == null) delay(50)
            window.state.value.pendingOpenDictionaryTopic
        }
        // With no dictionary or lexicon window reported, the tap asks to open H9871 in TWLX and
        // fans out to no window.
        assertEquals("H9871" to "TWLX", open?.topic to open?.moduleAbbreviation)
        assertNull(window.state.value.pendingDictionaryTopicsFanOut)
    }

    @Test
    fun wordTapWithShownLexiconWindowGoesToThatWindow() = runBlocking {
        val window = tappedWordWindow()
        // Reports one shown lexicon window, TWLX, and no shown dictionary window. With this state
        // the tap below produces a fan-out instead of a topic to open.
        window.onEvent(
            BibleWindowUiEvent.SyncBalloonUsage(
                openingInBalloonFootnote = true, openingInBalloonCommentary = true, isBibleWindowMaximized = false,
                hasCommentaryWindow = false, hasShownDictionaryWindow = false, hasShownLexiconWindow = true,
                shownDictionaryWindowCount = 1, firstShownDictionaryStrongLexiconMode = true,
                firstShownDictionaryModuleAbbreviation = "", firstShownLexiconModuleAbbreviation = "TWLX",
            ),
        )
        tapWord(window, "began")

        val fanOut = withTimeout(10_000) {
            while (window.state.value.pendingDictionaryTopicsFanOut == null) delay(50)
            window.state.value.pendingDictionaryTopicsFanOut
        }
        // The fan-out carries the Strong's topic, and no standalone topic opening is requested.
        assertEquals("H9871", fanOut?.strongTopic)
        assertNull(window.state.value.pendingOpenDictionaryTopic)
    }

    @Test
    fun strongsBalloonPickedFromTheListSwitchesToTheWordsDictionaryArticle() = runBlocking {
        val graph = testGraph()
        // glimmerWordWindow writes TWGB, TWGX and TWGD and waits for the lookup index before
        // loading the window.
        val window = glimmerWordWindow(graph)
        tapWord(window, "glimmer")
        // "glimmer" is in both TWGD and TWGX, so the window offers a candidate list instead of a
        // single topic.
        withTimeout(10_000) { window.state.first { it.pendingOpenDictionaryTopicCandidates != null } }

        // H9872 picked from the list opens the Strong's balloon; its "#" opens the dictionary face
        // in the dictionary the word was found in.
        val face = switchStrongsBalloonFace(graph, window, "H9872")
        // After the switch, the top balloon is the dictionary face: kind DICTIONARY, module TWGD,
        // topic Glimmer.
        assertEquals(listOf("DICTIONARY", "TWGD", "Glimmer"), listOf(face?.moduleWindowKind?.name, face?.moduleAbbreviation, face?.topic))
    }

    @Test
    fun dictionaryBalloonPickedFromTheListSwitchesToTheWordsStrongsEntry() = runBlocking {
        val window = glimmerWordWindow(testGraph())
        tapWord(window, "glimmer")
        withTimeout(10_000) { window.state.first { it.pendingOpenDictionaryTopicCandidates != null } }

        // "#" of the dictionary balloon Glimmer TWGD, picked from the list, opens the word's Strong's entry.
        window.onEvent(BibleWindowUiEvent.SwitchDictionaryLookupFace(DictionaryWindowKind.DICTIONARY))
        // The window answers the switch with a topic to open: the word's number, H9872, in lexicon
        // TWGX.
        val open = withTimeout(10_000) { window.state.first { it.pendingOpenDictionaryTopic != null } }.pendingOpenDictionaryTopic
        assertEquals("H9872" to "TWGX", open?.topic to open?.moduleAbbreviation)
    }

    @Test
    fun strongsBalloonOfAWordNoDictionaryHasKeepsItsFaceAndTellsTheArticleIsNotFound() = runBlocking<Unit> {
        val graph = testGraph()
        val window = glimmerWordWindow(graph)
        // "first" is only in TWGX, so the tap goes straight to a topic to open, with no candidate
        // list.
        tapWord(window, "first")
        withTimeout(10_000) { window.state.first { it.pendingOpenDictionaryTopic != null } }

        // No dictionary has "first", so the balloon keeps its LEXICON kind and topic H9873, and
        // the window keeps a miss message to show.
        val face = switchStrongsBalloonFace(graph, window, "H9873")
        assertEquals(listOf("LEXICON", "H9873"), listOf(face?.moduleWindowKind?.name, face?.topic))
        assertNotNull(window.state.value.pendingDictionaryTopicMissMessage)
    }

    /** A Bible window of the desktop graph whose "glimmer" is in dictionary TWGD and lexicon TWGX, and "first" only in TWGX. */
    private suspend fun glimmerWordWindow(graph: AppGraph): BibleWindowViewModel {
        // TWGB sets strong_numbers in its info table and tags glimmer with 9872 and first with
        // 9873. It is book 10, so the numbers come out as H9872 and H9873.
        writeModule(
            appDataFolder(), "TWGB.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('language', 'en'), ('description', 'Glimmer Bible'), ('strong_numbers', '1')",
            "CREATE TABLE books (book_number NUMERIC, short_name TEXT, long_name TEXT)",
            "INSERT INTO books VALUES (10, 'Gen', 'Genesis')",
            "CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)",
            "INSERT INTO verses VALUES (10, 1, 1, 'Let there be glimmer<S>9872</S> at first<S>9873</S>.')",
        )
        // TWGX is a Strong's lexicon holding both numbers, so both words can reach it.
        writeModule(
            appDataFolder(), "TWGX.dictionary.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('description', 'Glimmer lexicon'), ('type', 'strong lexicon'), ('is_strong', 'true')",
            "CREATE TABLE dictionary (topic TEXT, definition TEXT, lexeme TEXT, transliteration TEXT, short_definition TEXT)",
            "INSERT INTO dictionary VALUES ('H9872', '<p>faint light</p>', 'x', 'x', 'faint light'), ('H9873', '<p>start</p>', 'x', 'x', 'start')",
        )
        // TWGD is an explanatory dictionary whose only topic is "Glimmer" with a capital G, while
        // the verse has "glimmer".
        writeModule(
            appDataFolder(), "TWGD.dictionary.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('language', 'en'), ('description', 'Glimmer dictionary'), ('type', 'explanatory')",
            "CREATE TABLE dictionary (topic TEXT, definition TEXT)",
            "INSERT INTO dictionary VALUES ('Glimmer', '<p>A faint light.</p>')",
        )
        // The word is found through the lookup index, brought up to date with the modules above.
        val coordinator = graph.workspaceScreenDependencies.dictionaryLookupIndexingCoordinator
        // prepareDictionaryLookup returns false until the index is ready. It is retried every 100
        // ms for up to 30 seconds, so the modules written above are indexed before any tap.
        withTimeout(30_000) { while (!coordinator.prepareDictionaryLookup()) delay(100) }
        // "glimmer-word" is also the window id in the balloon request built by
        // switchStrongsBalloonFace, which ties that balloon to this window.
        val window = graph.workspaceScreenDependencies.bibleWindow.viewModelForWindow("glimmer-word")
        window.onEvent(BibleWindowUiEvent.Load("TWGB", BibleReference(moduleAbbreviation = "TWGB", bookNumber = 10, chapterNumber = 1, verseNumber = 1)))
        window.onEvent(BibleWindowUiEvent.QueueShownFeaturesChange(BibleShownFeatures.DEFAULT, immediate = true))
        // tapWord reads words from chapterContents, so the chapter must have loaded first.
        withTimeout(10_000) { while (window.state.value.chapterContents.isEmpty()) delay(50) }
        // The hyperlink action covers all dictionaries and Strong's lexicons, so one tap can reach
        // both TWGD and TWGX.
        val wordActions = BibleWordActionSettings.DEFAULT.copy(hyperlink = BibleWordAction.ALL_DICTIONARIES_AND_STRONG_LEXICONS)
        // The tap action named for double tap goes with the DOUBLE_TAP activation that tapWord
        // sends.
        window.onEvent(BibleWindowUiEvent.SyncBibleTapAndWordActions(BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP, false, wordActions, "", emptyMap(), false))
        return window
    }

    /** The Strong's balloon of [topic] in TWGX turned with its "#", which waits for the window's word forms; the face shown then. */
    private suspend fun switchStrongsBalloonFace(graph: AppGraph, window: BibleWindowViewModel, topic: String): DictionaryArticleBalloonRequest? {
        val workspace = graph.workspaceViewModel
        // A LEXICON balloon for topic in TWGX, tied to window glimmer-word.
        val balloon = DictionaryArticleBalloonRequest("TWGX", topic, DictionaryWindowKind.LEXICON, 100, "glimmer-word")
        // The order matters: the balloon is restored first, then the workspace is told to wait for
        // word forms, then the window is told to look them up. The window's patch is the answer
        // the workspace is waiting for.
        workspace.dispatchWorkspaceUiEvent(WorkspaceUiEvent.RestoreDictionaryArticleBalloon(balloon), "")
        workspace.dispatchWorkspaceUiEvent(WorkspaceUiEvent.AwaitWordFormsThenSwitchDictionaryBalloonFace, "")
        window.onEvent(BibleWindowUiEvent.AwaitWordFormsLookup)
        // Only a patch that asks to reveal the dictionary face ends the wait. The !! cannot fail,
        // because first matched a state whose patch is not null.
        val patch = withTimeout(10_000) { window.state.first { it.pendingDictionaryWordTopicPatch?.revealDictionaryFace == true } }.pendingDictionaryWordTopicPatch!!
        // The patch fields are passed to the workspace unchanged, and this event is what turns the
        // top balloon.
        workspace.dispatchWorkspaceUiEvent(
            WorkspaceUiEvent.DictionaryWordTopicPatched(patch.wordTopic, patch.wordTargetModuleAbbreviation, patch.wordCatalogSearchMiss, patch.revealDictionaryFace),
            "",
        )
        // top is nullable; when no balloon is left, the callers' assertions see null fields.
        return workspace.state.value.dictionaryArticleBalloonStack.top
    }

    /** A Bible window of the desktop graph on a Bible whose "began" carries a number only lexicon TWLX has. */
    private suspend fun tappedWordWindow(): BibleWindowViewModel {
        // TWLB tags "began" with 9871 in book 10 and sets strong_numbers in its info table.
        writeModule(
            appDataFolder(), "TWLB.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('language', 'en'), ('description', 'Tapped word Bible'), ('strong_numbers', '1')",
            "CREATE TABLE books (book_number NUMERIC, short_name TEXT, long_name TEXT)",
            "INSERT INTO books VALUES (10, 'Gen', 'Genesis')",
            "CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)",
            "INSERT INTO verses VALUES (10, 1, 1, 'When everything began<S>9871</S>, God made the skies.')",
        )
        // TWLX holds H9871 as its only topic.
        writeModule(
            appDataFolder(), "TWLX.dictionary.SQLite3",
            "CREATE TABLE info (name TEXT, value TEXT)",
            "INSERT INTO info VALUES ('description', 'Tapped word lexicon'), ('type', 'strong lexicon'), ('is_strong', 'true')",
            "CREATE TABLE dictionary (topic TEXT, definition TEXT, lexeme TEXT, transliteration TEXT, short_definition TEXT)",
            "INSERT INTO dictionary VALUES ('H9871', '<p>start</p>', 'x', 'x', 'start')",
        )
        // Each call builds a new graph, so each test gets its own "tapped-word" window.
        val window = testGraph().workspaceScreenDependencies.bibleWindow.viewModelForWindow("tapped-word")
        window.onEvent(BibleWindowUiEvent.Load("TWLB", BibleReference(moduleAbbreviation = "TWLB", bookNumber = 10, chapterNumber = 1, verseNumber = 1)))
        window.onEvent(BibleWindowUiEvent.QueueShownFeaturesChange(BibleShownFeatures.DEFAULT, immediate = true))
        withTimeout(10_000) { while (window.state.value.chapterContents.isEmpty()) delay(50) }
        return window
    }

    private fun tapWord(window: BibleWindowViewModel, text: String) {
        // Takes the first word with the given text across all loaded chapters and blocks.
        // assertNotNull fails the test when no word matches and otherwise returns the word as
        // non-null.
        val word = assertNotNull(window.state.value.chapterContents.flatMap { it.blocks }.flatMap { it.words }.firstOrNull { it.text == text })
        // The event carries the word's key, kind, text and Strong's numbers with a DOUBLE_TAP
        // activation.
        window.onEvent(
            BibleWindowUiEvent.WordActivated(
                wordKey = word.key,
                activationType = BibleContentWordActivationType.DOUBLE_TAP,
                wordKind = word.kind,
                wordText = word.text,
                attachedStrongNumbers = word.attachedStrongNumbers,
            ),
        )
    }
}
