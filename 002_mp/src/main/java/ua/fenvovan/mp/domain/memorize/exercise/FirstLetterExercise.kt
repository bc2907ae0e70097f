/*
 * Runs a first-letter recall round over an ExerciseTextState: each text-state change builds a new
 * state with copyWithVersionInc, mutates its lexeme states, then assigns it to textState. A typed
 * character is normalized and compared with the normalized start of the first available word from
 * wordsFinder. A match makes that word visible, and a mismatch raises its mistakeCount. After each
 * change, focus, peeking and the button flags are recomputed. isCompleted is set once no available
 * words remain and stays set until reset.
 */
package ua.fenvovan.mp.domain.memorize.exercise

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer

/**
 * First-letter memorization exercise: for each word only the initial character typed by the user
 * is accepted; correct letters reveal words, incorrect letters count as mistakes against the
 * current word.
 */
class FirstLetterExercise(
    text: MemorizeExerciseText,
    preselection: ParagraphPreselection? = null,
    private val normalizer: DictionaryWordNormalizer = DictionaryWordNormalizer(),
) {

    private val wordsFinder = ExerciseWordsFinder.textOrderingOrFirstLetter()
    /**
     * Replaced as a whole by each state-changing call; currentTextState returns whatever is
     * assigned here now.
     */
    private var textState: ExerciseTextState = ExerciseTextState.from(text, preselection)
    /** Normalized form of the most recently typed letter. */
    var inputPreview: String = ""
        private set
    var showLetterInput: Boolean = true
        private set
    var showResetButton: Boolean = false
        private set
    var lastInputCorrect: Boolean? = null
        private set
    /** Set once the round is completed; cleared by [reset]. */
    var isCompleted: Boolean = false
        private set
    /**
     * Ensures completion is flagged only on the first check that finds no available words; reset
     * clears it.
     */
    private var completedReported: Boolean = false

    /**
     * Words must be hidden and mistakes cleared before focusing, because focus goes to the first
     * available word; the buttons then reflect that state.
     */
    init {
        resetWordsStates(textState)
        focusOnFirstAvailableWord(textState)
        updateButtons()
    }

    fun currentTextState(): ExerciseTextState = textState

    fun onTextInput(input: String) {
        val language = textState.source.language
        // Only the last non-blank character counts, so "  ab " is treated as 'b'; blank input
        // returns with nothing changed.
        val trimmedInputChar = input.trim().lastOrNull() ?: return
        val inputNorm =
            MemorizeFirstLetterNormalizer.normalize(trimmedInputChar.toString(), language, normalizer)
        // If normalization yields nothing, the input is ignored and the previous preview is kept.
        if (inputNorm.isEmpty()) return
        inputPreview = inputNorm

        val newTextState = textState.copyWithVersionInc()
        // With no available word, the preview is already updated but the new state is never
        // assigned, so it is dropped.
        val newFocusedWord = wordsFinder.firstAvailableWord(newTextState) ?: return
        val wordNorm = MemorizeFirstLetterNormalizer.normalize(
            newFocusedWord.source.value,
            newTextState.source.language,
            normalizer,
        )
        // Compares normalized forms, e.g. input "a" matches a word normalizing to "apple"; a wrong
        // letter leaves the word hidden.
        if (wordNorm.startsWith(inputNorm)) {
            newFocusedWord.visibility = LexemeVisibility.VISIBLE
            lastInputCorrect = true
        } else {
            newFocusedWord.mistakeCount++
            lastInputCorrect = false
        }
        // After a reveal, this moves focus on to the next available word.
        focusOnFirstAvailableWord(newTextState)
        // Any typed letter ends all peeks in the selected paragraphs.
        LexemeState.hidePeeking(wordsFinder.wordsFromSelectedParagraphs(newTextState))
        textState = newTextState

        updateButtons()
        // Runs after textState is assigned, so both checks see the updated words.
        checkCompletion()
    }

    /** Clears [inputPreview]. */
    fun clearInputPreview() {
        inputPreview = ""
    }

    /** Hides all words again; with [resetSelection] all paragraphs become selected. */
    fun reset(resetSelection: Boolean = false) {
        val newTextState = textState.copyWithVersionInc()
        // Paragraphs are selected before resetWordsStates, so the words of every paragraph get
        // hidden and their counts cleared.
        if (resetSelection) {
            newTextState.paragraphStates.forEach {
                it.isSelected = true
            }
        }
        resetWordsStates(newTextState)
        focusOnFirstAvailableWord(newTextState)
        textState = newTextState

        inputPreview = ""
        completedReported = false
        isCompleted = false
        lastInputCorrect = null
        showLetterInput = true
        showResetButton = false
        updateButtons()
    }

    /**
     * Returns true only when a hidden lexeme exists at both indices and is switched to PEEKING;
     * otherwise state is untouched and false is returned.
     */
    fun onLexemeClick(paragraphIndex: Int, lexemeIndex: Int): Boolean {
        val lexemeState = (textState.paragraphStates.getOrNull(paragraphIndex)?.lexemeStates
            ?.getOrNull(lexemeIndex)) ?: return false
        if (lexemeState.visibility != LexemeVisibility.HIDDEN) return false
        val newTextState = textState.copyWithVersionInc()
        val targetLexeme = newTextState.paragraphStates[paragraphIndex].lexemeStates[lexemeIndex]
        targetLexeme.visibility = LexemeVisibility.PEEKING
        textState = newTextState
        return true
    }

    /**
     * The new state is assigned only if the lexeme was peeking; otherwise the copy is discarded.
     */
    fun finishPeek(paragraphIndex: Int, lexemeIndex: Int) {
        val newTextState = textState.copyWithVersionInc()
        val lexeme = newTextState.paragraphStates.getOrNull(paragraphIndex)?.lexemeStates
            ?.getOrNull(lexemeIndex) ?: return
        if (lexeme.visibility == LexemeVisibility.PEEKING) {
            lexeme.visibility = LexemeVisibility.HIDDEN
            textState = newTextState
        }
    }

    fun onParagraphLongClick(paragraphIndex: Int) {
        val newTextState = textState.copyWithVersionInc()
        val p = newTextState.paragraphStates.getOrNull(paragraphIndex) ?: return
        // Passes a predicate matching only WORD lexemes; focus is recomputed afterwards because
        // the selection decides which words are available.
        MemorizeParagraphSelector.processContentAwareParagraphSelection(newTextState, p) {
            it.source.type == LexemeType.WORD
        }
        focusOnFirstAvailableWord(newTextState)
        textState = newTextState
        updateButtons()
    }

    /**
     * The two flags are always opposite: letter input while words remain, reset button once none
     * do.
     */
    private fun updateButtons() {
        val hasAvailableWordsLeft = wordsFinder.hasAvailableWordsLeft(textState)
        showLetterInput = hasAvailableWordsLeft
        showResetButton = !hasAvailableWordsLeft
    }

    private fun checkCompletion() {
        if (!wordsFinder.hasAvailableWordsLeft(textState) && !completedReported) {
            completedReported = true
            isCompleted = true
        }
    }

    /**
     * Affects only words in the selected paragraphs; other lexemes keep their visibility and
     * counts.
     */
    private fun resetWordsStates(state: ExerciseTextState) {
        wordsFinder.wordsFromSelectedParagraphs(state).forEach {
            it.visibility = LexemeVisibility.HIDDEN
            it.mistakeCount = 0
        }
    }

    private fun focusOnFirstAvailableWord(state: ExerciseTextState) {
        // Clears focus across all paragraphs, so only the finder's chosen word ends up focused.
        state.paragraphStates.flatMap { it.lexemeStates }.forEach { it.isFocused = false }
        wordsFinder.firstAvailableWord(state)?.isFocused = true
    }
}
