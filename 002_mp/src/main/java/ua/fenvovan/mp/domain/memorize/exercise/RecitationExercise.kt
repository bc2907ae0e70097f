/*
 * Runs a spoken recitation exercise over a text. Words heard by speech recognition are matched
 * against the hidden words of the selected paragraphs; matched words are revealed and assessment
 * stops at the first mismatch. Each mutating call copies the text state with an incremented
 * version, changes the copy, and then replaces textState with it. After a change, focus moves to
 * the first word that is not confidently recognized, and the mic and reset flags are recomputed
 * from whether any available words remain.
 */
package ua.fenvovan.mp.domain.memorize.exercise

import ua.fenvovan.mp.domain.memorize.exercise.LexemeVisibility.HIDDEN
import ua.fenvovan.mp.domain.memorize.exercise.LexemeVisibility.PEEKING
import ua.fenvovan.mp.domain.memorize.exercise.LexemeVisibility.VISIBLE

internal class RecitationExercise(
    text: MemorizeExerciseText,
    preselection: ParagraphPreselection? = null,
    private val matcher: RecitationWordMatcher,
) {
    private val wordsFinder = ExerciseWordsFinder.recitation()
    /**
     * Words are reset and focused on the initial state before it is stored.
     */
    private var textState = ExerciseTextState.from(text, preselection).also {
        resetWordsStates(it)
        focusOnFirstAvailableWord(it)
    }
    var showMicControls: Boolean = true
        private set
    var showResetButton: Boolean = false
        private set
    var isCompleted: Boolean = false
        private set
    var recognizedWords: List<String> = emptyList()
        private set
    var recognizedErrorWordIndex: Int? = null
        private set
    var lastMismatch: RecitationMismatch? = null
        private set
    /**
     * Makes isCompleted flip to true at most once until reset clears this flag.
     */
    private var completedReported = false

    /**
     * Placed after the textState initializer because updateButtons reads textState, and
     * initializers run in declaration order.
     */
    init {
        updateButtons()
    }

    fun currentTextState(): ExerciseTextState = textState

    fun language(): String = textState.source.language

    fun processHeardWords(words: List<String>, applyConfidence: Float): Boolean {
        lastMismatch = null
        val newTextState = textState.copyWithVersionInc()
        // Words are taken from the copy, so every change below lands in the new state.
        val wordsToAssess = wordsFinder.wordsFromSelectedParagraphs(newTextState).also { LexemeState.hidePeeking(it) }
        // Matching restarts just after the last confidently recognized word, and heard index 0
        // lines up with that word. If words 0 to 2 are confident, assessment starts at 3; if none
        // are, indexOfLast gives -1 and it starts at 0.
        val firstInvisibleWordIndex = wordsToAssess
            .indexOfLast { it.isConfidentlyRecognized() }
            .plus(1)
        var stopAssessment = false
        var mistakeIndex: Int? = null
        var incorrectHeardWordIndex: Int? = null
        val updatedWords = words.toMutableList()
        var extraHeardOffset = 0
        var continuationExpectation: ContinuationExpectation? = null

        for (idx in firstInvisibleWordIndex until wordsToAssess.size) {
            // Once a word has used up two heard words, extraHeardOffset shifts the alignment. For
            // example, with a start of 3, idx 5 and an offset of 1, the heard index is 3.
            val heardWordIdx = idx - firstInvisibleWordIndex + extraHeardOffset
            val wordToAssess = wordsToAssess[idx]
            val wordToAssessNormalized = wordToAssess.source.value.lowercase()
            val heardWord = words.getOrNull(heardWordIdx)?.lowercase()
            val nextHeardWord = words.getOrNull(heardWordIdx + 1)?.lowercase().orEmpty()
            val combinedHeardWord = heardWord.orEmpty() + nextHeardWord

            // When heard words run out or a mistake has already stopped assessment, the remaining
            // words are hidden and their confidence is cleared, so earlier partial results leave
            // no stale reveals.
            if (heardWord != null && !stopAssessment) {
                val directMatch = heardWord == wordToAssessNormalized || matcher.matches(heardWord, wordToAssessNormalized)
                if (directMatch) {
                    wordToAssess.visibility = VISIBLE
                    wordToAssess.recognitionConfidence = applyConfidence
                    continuationExpectation = null
                } else if (
                    continuationExpectation == null &&
                    applyConfidence < 1f &&
                    wordToAssessNormalized.startsWith(heardWord)
                ) {
                    // A not yet final result may hold only the beginning of the word; wait for the rest
                    continuationExpectation = ContinuationExpectation(
                        mistakeIndex = idx,
                        heardIndex = heardWordIdx + 1,
                        actualText = wordToAssessNormalized,
                    )
                } else if (combinedHeardWord == wordToAssessNormalized || matcher.matches(combinedHeardWord, wordToAssessNormalized)) {
                    // The word was recognized as two separate heard words
                    wordToAssess.visibility = VISIBLE
                    wordToAssess.recognitionConfidence = applyConfidence
                    // The second heard word was used up by this match, so later heard indices
                    // shift by one.
                    extraHeardOffset++
                    continuationExpectation = null
                } else {
                    // A pending prefix that the next heard word failed to complete is reported at
                    // the prefix word. The expected text is inserted after the heard word that
                    // followed the prefix.
                    if (continuationExpectation != null) {
                        val expected = continuationExpectation.actualText
                        lastMismatch = RecitationMismatch(
                            recognizedWord = heardWord,
                            expectedWord = expected,
                            language = newTextState.source.language,
                        )
                        stopAssessment = true
                        mistakeIndex = continuationExpectation.mistakeIndex
                        incorrectHeardWordIndex = continuationExpectation.heardIndex
                        updatedWords.add(incorrectHeardWordIndex + 1, "($expected)")
                        continuationExpectation = null
                    } else {
                        lastMismatch = RecitationMismatch(
                            recognizedWord = heardWord,
                            expectedWord = wordToAssessNormalized,
                            language = newTextState.source.language,
                        )
                        stopAssessment = true
                        mistakeIndex = idx
                        incorrectHeardWordIndex = heardWordIdx
                        // The expected word is shown in parentheses after the wrong heard word.
                        // For example, heard ["the","cat","sad"] against "sat" at heard index 2
                        // gives ["the","cat","sad","(sat)"] and an error index of 2.
                        updatedWords.add(heardWordIdx + 1, "($wordToAssessNormalized)")
                    }
                }
            } else {
                wordToAssess.visibility = HIDDEN
                wordToAssess.recognitionConfidence = null
            }
        }

        // On a mistake, every word from the start of this pass through the mistaken one is hidden
        // with confidence 0, which undoes this pass's matches.
        if (mistakeIndex != null) {
            for (idx in firstInvisibleWordIndex..mistakeIndex) {
                val wordToMakeVisible = wordsToAssess[idx]
                wordToMakeVisible.visibility = HIDDEN
                wordToMakeVisible.recognitionConfidence = 0f
            }

            // Words up to the end of the last sentence before the mistake stay recognized
            val wordBeforeMistakeSentence = (firstInvisibleWordIndex until mistakeIndex)
                .lastOrNull { wordsToAssess[it].source.nextType == LexemeType.SYMBOL }

            wordBeforeMistakeSentence?.let { sentenceEnd ->
                for (idx in firstInvisibleWordIndex..sentenceEnd) {
                    wordsToAssess[idx].visibility = VISIBLE
                    wordsToAssess[idx].recognitionConfidence = 1f
                }
            }
        }

        // The transcript with the inserted correction is used only when a mistake was found.
        recognizedWords = incorrectHeardWordIndex?.let { updatedWords } ?: words
        recognizedErrorWordIndex = incorrectHeardWordIndex

        focusOnFirstAvailableWord(newTextState)
        textState = newTextState
        updateButtons()
        checkCompletion()

        // Returns true when a mismatch stopped the assessment.
        return stopAssessment
    }

    fun clearRecognizedTranscript() {
        recognizedWords = emptyList()
        recognizedErrorWordIndex = null
    }

    fun clearLastMismatch() {
        lastMismatch = null
    }

    /**
     * With resetSelection set, every paragraph is selected again before the words are reset.
     */
    fun reset(resetSelection: Boolean = false) {
        val newTextState = textState.copyWithVersionInc()
        if (resetSelection) {
            newTextState.paragraphStates.forEach { it.isSelected = true }
        }
        resetWordsStates(newTextState)
        focusOnFirstAvailableWord(newTextState)
        textState = newTextState
        completedReported = false
        isCompleted = false
        clearRecognizedTranscript()
        clearLastMismatch()
        showMicControls = true
        showResetButton = false
        updateButtons()
    }

    /**
     * Returns true only when the lexeme was hidden. Indices out of range resolve to null and give
     * false.
     */
    fun onLexemeClick(paragraphIndex: Int, lexemeIndex: Int): Boolean =
        when (textState.paragraphStates.getOrNull(paragraphIndex)?.lexemeStates?.getOrNull(lexemeIndex)?.visibility) {
            HIDDEN -> {
                val newTextState = textState.copyWithVersionInc()
                newTextState.paragraphStates[paragraphIndex].lexemeStates[lexemeIndex].visibility = PEEKING
                textState = newTextState
                true
            }

            else -> false
        }

    /**
     * The new state is stored only when the lexeme was peeking; otherwise the copy is dropped.
     */
    fun finishPeek(paragraphIndex: Int, lexemeIndex: Int) {
        val newTextState = textState.copyWithVersionInc()
        val lexeme = newTextState.paragraphStates.getOrNull(paragraphIndex)?.lexemeStates?.getOrNull(lexemeIndex) ?: return
        if (lexeme.visibility == PEEKING) {
            lexeme.visibility = HIDDEN
            textState = newTextState
        }
    }

    /**
     * The selection change is delegated with a predicate for WORD lexemes. Focus and buttons are
     * then recomputed because the set of assessed words changes.
     */
    fun onParagraphLongClick(paragraphIndex: Int) {
        val newTextState = textState.copyWithVersionInc()
        val paragraph = newTextState.paragraphStates.getOrNull(paragraphIndex) ?: return
        MemorizeParagraphSelector.processContentAwareParagraphSelection(
            textState = newTextState,
            clickedParagraphState = paragraph,
        ) { it.source.type == LexemeType.WORD }
        focusOnFirstAvailableWord(newTextState)
        textState = newTextState
        updateButtons()
    }

    /**
     * The mic controls and the reset button are always shown opposite to each other.
     */
    private fun updateButtons() {
        val hasWordsLeft = wordsFinder.hasAvailableWordsLeft(textState)
        showMicControls = hasWordsLeft
        showResetButton = !hasWordsLeft
    }

    /**
     * Once no words remain, isCompleted becomes true and stays true until reset.
     */
    private fun checkCompletion() {
        val hasWordsLeft = wordsFinder.hasAvailableWordsLeft(textState)
        if (!hasWordsLeft && !completedReported) {
            completedReported = true
            isCompleted = true
        }
    }

    private fun resetWordsStates(state: ExerciseTextState) {
        wordsFinder.wordsFromSelectedParagraphs(state).forEach { word ->
            word.visibility = HIDDEN
            word.mistakeCount = 0
            word.resetRecognition()
        }
    }

    /**
     * Focus is cleared on every lexeme first, so at most one word stays focused.
     */
    private fun focusOnFirstAvailableWord(state: ExerciseTextState) {
        state.paragraphStates
            .flatMap { it.lexemeStates }
            .forEach { it.isFocused = false }

        wordsFinder.wordsFromSelectedParagraphs(state).firstOrNull { !it.isConfidentlyRecognized() }?.isFocused = true
    }

    /**
     * Holds the prefix word's index, the heard index where its remainder was expected, and the
     * full expected text.
     */
    private data class ContinuationExpectation(
        val mistakeIndex: Int,
        val heardIndex: Int,
        val actualText: String,
    )
}
