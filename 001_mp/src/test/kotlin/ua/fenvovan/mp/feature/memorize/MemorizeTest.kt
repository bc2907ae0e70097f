/*
 * Exercises the memorize feature. Adding the same Bible passage twice leaves one stored passage,
 * which becomes the selected one. Starting a word-hiding exercise replaces the loading state with
 * the passage's words. The first-letter exercise reveals each word when its first letter is typed.
 * The first two tests work through the graph's memorize dependencies and the collection repository
 * on disk; the third drives FirstLetterExercise directly on a parsed text, with no graph.
 */
package ua.fenvovan.mp.feature.memorize

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.exercise.FirstLetterExercise
import ua.fenvovan.mp.domain.memorize.exercise.LexemeVisibility
import ua.fenvovan.mp.domain.memorize.exercise.MemorizeTextParsingEngine
import ua.fenvovan.mp.domain.memorize.exercise.RawMemorizeParagraph
import ua.fenvovan.mp.domain.memorize.exercise.RawMemorizeText
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph
import ua.fenvovan.mp.testmodules.writeBible

/** Job 46: memorize — a passage added from the Bible's action mode, and the first-letter exercise. */
class MemorizeTest {
    @Test
    fun passageFromBibleIsStoredOnceAndSelected() = runBlocking<Unit> {
        val graph = testGraph()
        val fromBible = graph.workspaceScreenDependencies.memorize.passageFromBible
        // The passage covers book 500, chapter 3, verses 16 to 18.
        val start = BibleReferenceNative(500, 3, 16)
        val end = BibleReferenceNative(500, 3, 18)

        // The padded abbreviation " TST " and "TST" lead to the same passage, and the stored
        // passage shows "TST", so createOrSelect is expected to trim the module abbreviation.
        val first = fromBible.createOrSelect("main", start, end, " TST ")
        val again = fromBible.createOrSelect("main", start, end, "TST")

        // The first call creates the passage; the second finds it, reports alreadyExisted = true
        // and returns the same id.
        assertEquals(listOf(false, true), listOf(first.alreadyExisted, again.alreadyExisted))
        assertEquals(first.passageId, again.passageId)
        // The cast fails the test if the "main" collection could not be loaded.
        val stored = (graph.memorizeCollectionRepository.loadCollection("main") as SettingsLoadResult.Loaded).value
        assertEquals(first.passageId, stored.selectedPassageId)
        // Exactly one passage is stored, written here as "module book
        // start-chapter:verse-end-chapter:verse", which for this passage gives "TST 500
        // 3:16-3:18".
        assertEquals(listOf("TST 500 3:16-3:18"), stored.passages.map { "${it.bibleModuleAbbr} ${it.bookNumber} ${it.startChapter}:${it.startVerse}-${it.endChapter}:${it.endVerse}" })
        // A file ending in .memorize.json must exist under user/memorize in the app data folder,
        // which shows that the collection reached disk; use closes the directory stream.
        assertTrue(Files.list(appDataFolder().resolve("user/memorize")).use { files -> files.anyMatch { it.fileName.toString().endsWith(".memorize.json") } })
    }

    @Test
    fun startedExerciseShowsThePassageText() = runBlocking<Unit> {
        // The exercise reads the passage text from a module named MEMX, so that module is written
        // before the graph is built.
        writeBible(appDataFolder(), "MEMX")
        val graph = testGraph()
        // A collection of its own beside "main", so the passage stays out of "main".
        graph.memorizeCollectionRepository.ensureCollection("main", "2026-01-01T00:00:00Z", "Main")
        graph.memorizeCollectionRepository.ensureCollection("memx", "2026-01-01T00:00:00Z", "memx")
        val memorize = graph.workspaceScreenDependencies.memorize
        // A one-verse passage: start and end are both 500 3:16.
        val added = memorize.passageFromBible.createOrSelect("memx", BibleReferenceNative(500, 3, 16), BibleReferenceNative(500, 3, 16), "MEMX")
        // Default preferences with the active collection switched to the one that holds the new
        // passage, so Open works on that collection.
        val prefs = ProfilePrefs.DEFAULT.copy(memorize = ProfilePrefs.DEFAULT.memorize.copy(activeCollectionId = added.collectionId))
        val viewModel = memorize.viewModel()
        // openSelectedPreview asks for a preview of initialPassageId; the test waits for that
        // preview so that the exercise starts from a loaded passage.
        viewModel.onEvent(MemorizeUiEvent.Open(prefs, "MEMX", initialPassageId = added.passageId, openSelectedPreview = true))
        withTimeout(10_000) { viewModel.state.first { it.preview?.passage?.id == added.passageId } }

        viewModel.onEvent(MemorizeUiEvent.StartExercise(ExerciseType.WORD_HIDING))

        // The spinner gives way to the passage's words once the exercise is built.
        val exercise = withTimeout(10_000) { viewModel.state.first { it.exercise?.isLoading == false } }.exercise!!
        assertEquals(null, exercise.errorMessage)
        // The word "loved" is expected among the lexemes, as text read from the MEMX module.
        assertTrue(exercise.textState!!.paragraphStates.flatMap { it.lexemeStates }.any { it.source.value == "loved" })
    }

    @Test
    fun firstLetterExerciseRevealsOnRightLetterAndCountsMistakes() {
        // One English paragraph, "God so loved"; parse returns a nullable result, hence the !!.
        val text = MemorizeTextParsingEngine.parse(
            RawMemorizeText(listOf(RawMemorizeParagraph("God so loved", RawMemorizeParagraph.Meta(true))), RawMemorizeText.Meta(true, language = "en")),
        )!!
        val exercise = FirstLetterExercise(text)
        // Keeps only the lexemes that start with a letter, dropping spaces and punctuation, so the
        // list is the three words in order.
        fun words() = exercise.currentTextState().paragraphStates.single().lexemeStates.filter { it.source.value.first().isLetter() }

        // "g" matches "God" and reveals it; "x" is wrong for "so", which stays hidden and records
        // one mistake.
        exercise.onTextInput("g")
        exercise.onTextInput("x")
        assertEquals(listOf(LexemeVisibility.VISIBLE, LexemeVisibility.HIDDEN, LexemeVisibility.HIDDEN), words().map { it.visibility })
        assertEquals(1, words()[1].mistakeCount)
        assertFalse(exercise.isCompleted)

        // The upper-case "S" reveals "so", so letter matching ignores case; "l" reveals "loved"
        // and completes the exercise, which then shows the reset button and hides the letter
        // input.
        exercise.onTextInput("S")
        exercise.onTextInput("l")
        assertTrue(exercise.isCompleted && exercise.showResetButton && !exercise.showLetterInput)
    }
}
