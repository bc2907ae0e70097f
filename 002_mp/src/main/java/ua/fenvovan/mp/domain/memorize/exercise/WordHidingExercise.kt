/*
 * Runs a word-hiding memorization session over an ExerciseTextState. Every action takes
 * textState.copyWithVersionInc() and changes that result; where the action goes ahead, the result
 * is then assigned back to textState. Hiding picks random visible words among those the words
 * finder reports as available in selected paragraphs. A click on a hidden word starts a peek, and
 * finishPeek ends it. A long click changes the paragraph selection. After each change the button
 * flags are recomputed from whether available words remain, and after hiding, completion is
 * flagged once until reset.
 */
package ua.fenvovan.mp.domain.memorize.exercise

import kotlin.random.Random

/**
 * Word-hiding exercise logic.
 */
class WordHidingExercise(
    text: MemorizeExerciseText,
    preselection: ParagraphPreselection? = null,
    private val random: Random = Random.Default,
) {
    private val wordsFinder = ExerciseWordsFinder.wordHiding()

    private var textState: ExerciseTextState = ExerciseTextState.from(text, preselection)

    var showHideButton: Boolean = true
        private set

    var showResetButton: Boolean = false
        private set

    var isCompleted: Boolean = false
        private set

    private var completedReported: Boolean = false

    fun currentTextState(): ExerciseTextState = textState

    /** Hides a calculated number of still visible words, picked at random. */
    fun hideWords() {
        val newState = textState.copyWithVersionInc()

        val allWords = wordsFinder.wordsFromSelectedParagraphs(newState)
        LexemeState.hidePeeking(allWords)

        val availableWords = wordsFinder.findAvailableWords(allWords).toMutableList()

        val totalWordsCount = allWords.size
        // The target comes from every word in the selected paragraphs, but the calculator caps it
        // at the available count.
        val numberOfWordsTarget = WordsToHideCalculator.calculateWordsToHide(totalWordsCount, availableWords.size)

        repeat(numberOfWordsTarget) {
            // The list is filtered again on each pass, so a word hidden earlier is not picked
            // again. For example, a target of 3 with 5 visible words hides 3 distinct words.
            val visibleWords = availableWords.filter { it.visibility == LexemeVisibility.VISIBLE }
            // If fewer visible words remain than the target, the extra passes do nothing.
            if (visibleWords.isNotEmpty()) visibleWords.random(random).visibility = LexemeVisibility.HIDDEN
        }

        textState = newState
        updateButtons()
        // isCompleted turns true only once, and only reset clears the completedReported guard.
        checkCompletion()
    }

    fun reset(resetSelection: Boolean = false) {
        val newState = textState.copyWithVersionInc()

        if (resetSelection) {
            // Paragraphs are reselected before the loop below, so words in every paragraph are
            // made visible again.
            newState.paragraphStates.forEach { it.isSelected = true }
        }

        // Mistake counts are cleared only for words in selected paragraphs.
        wordsFinder.wordsFromSelectedParagraphs(newState).forEach {
            it.visibility = LexemeVisibility.VISIBLE
            it.mistakeCount = 0
        }

        textState = newState
        completedReported = false
        isCompleted = false

        showHideButton = true
        showResetButton = false
        updateButtons()
    }

    /** Returns true if a peek view should be shown. */
    fun onLexemeClick(paragraphIndex: Int, lexemeIndex: Int): Boolean {
        val paragraphState = textState.paragraphStates.getOrNull(paragraphIndex) ?: return false
        val lexemeState = paragraphState.lexemeStates.getOrNull(lexemeIndex) ?: return false
        // Bad indices or non-hidden words return false, and textState and its version stay as they
        // were.
        if (lexemeState.visibility != LexemeVisibility.HIDDEN) return false

        val newState = textState.copyWithVersionInc()
        newState.paragraphStates[paragraphIndex].lexemeStates[lexemeIndex].visibility = LexemeVisibility.PEEKING
        textState = newState
        return true
    }

    fun finishPeek(paragraphIndex: Int, lexemeIndex: Int) {
        val newState = textState.copyWithVersionInc()
        val lexemeState = newState.paragraphStates.getOrNull(paragraphIndex)
            ?.lexemeStates?.getOrNull(lexemeIndex) ?: return

        // If the word is not peeking, the copied state is dropped and textState is not replaced.
        if (lexemeState.visibility == LexemeVisibility.PEEKING) {
            lexemeState.visibility = LexemeVisibility.HIDDEN
            textState = newState
        }
    }

    fun onParagraphLongClick(paragraphIndex: Int) {
        val newState = textState.copyWithVersionInc()
        val clicked = newState.paragraphStates.getOrNull(paragraphIndex) ?: return
        MemorizeParagraphSelector.processParagraphSelection(newState, clicked)
        textState = newState
        // A selection change alters which words are available, so the buttons are recomputed, but
        // completion is not checked here.
        updateButtons()
    }

    private fun updateButtons() {
        val hasAvailable = wordsFinder.hasAvailableWordsLeft(textState)
        showHideButton = hasAvailable
        showResetButton = !hasAvailable
    }

    private fun checkCompletion() {
        if (!wordsFinder.hasAvailableWordsLeft(textState) && !completedReported) {
            completedReported = true
            isCompleted = true
        }
    }
}
