package ua.fenvovan.mp.domain.memorize.exercise

import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryWordNormalizer
import kotlin.random.Random

/*
Notes:
This class is data model for the text ordering exercise.
*/
class TextOrderingExercise(
    text: MemorizeExerciseText,
    preselection: ParagraphPreselection? = null,
    private val random: Random = Random.Default,
    private val normalizer: DictionaryWordNormalizer = DictionaryWordNormalizer(),
) {

    companion object {
        /**
         * This count includes the correct word.
         */
        private const val NUMBER_OF_OPTIONS = 5
    }

    private val wordsFinder = ExerciseWordsFinder.textOrderingOrFirstLetter()

    var options = emptyList<TextOrderingOption>()
        private set

    var showOptions = true
        private set

    var showResetButton = false
        private set

    var isCompleted = false
        private set

    var lastInputCorrect: Boolean? = null
        private set

    private var textState: ExerciseTextState
    private var completedReported = false

    init {
        textState = ExerciseTextState.from(text, preselection = preselection)
        // All the words are hidden initially.
        textState.resetAndHideWordsStates()
        textState.focusOnFirstAvailableWord()
        refreshOptions()
        updateButtons()
    }

    fun currentTextState(): ExerciseTextState = textState

    fun onOptionClick(option: TextOrderingOption) {
        // Changes go to a new version of the state, which replaces textState only after all
        // updates; refreshOptions therefore gets newTextState explicitly, because its default
        // would still be the old state.
        val newTextState = textState.copyWithVersionInc()
        val wordState = wordsFinder.firstAvailableWord(newTextState) ?: return
        val language = newTextState.source.language
        // Both sides are lowercased and normalized for the text's language, and a blank language
        // is passed as null.
        val word = wordState.source.value.lowercase().normalize(language)
        val optionWord = option.originalText.lowercase().normalize(language)
        if (word == optionWord) {
            wordState.visibility = LexemeVisibility.VISIBLE
            lastInputCorrect = true
            // Also make visible everything preceding the word and the symbols directly following it.
            // For example, for the string "aa, bb;cc?" if the requested word is "bb" then "aa", ", "
            // and ";" become visible too.
            val wordsAndSymbols = newTextState.selectedWordsAndSymbols()
            val index = wordsAndSymbols.indexOf(wordState)
            for (i in 0..<index) {
                wordsAndSymbols[i].visibility = LexemeVisibility.VISIBLE
            }
            for (i in (index + 1)..<wordsAndSymbols.size) {
                if (wordsAndSymbols[i].source.type != LexemeType.SYMBOL) break
                wordsAndSymbols[i].visibility = LexemeVisibility.VISIBLE
            }

            // Options are rebuilt only after a correct answer, so a wrong answer keeps the same
            // options in the same order.
            refreshOptions(newTextState)
        } else {
            // A mistake is counted on the word that was expected, not on the chosen option.
            wordState.mistakeCount++
            lastInputCorrect = false
        }
        newTextState.focusOnFirstAvailableWord()
        textState = newTextState
        updateButtons()
        // completedReported makes isCompleted turn true only once until reset() clears it.
        checkCompletion()
    }

    fun reset(resetSelection: Boolean = false) {
        textState = textState.copyWithVersionInc()
        // Selecting every paragraph first makes the following hide cover the whole text.
        if (resetSelection) {
            for (paragraphState in textState.paragraphStates) {
                paragraphState.isSelected = true
            }
        }
        textState.resetAndHideWordsStates()
        textState.focusOnFirstAvailableWord()
        refreshOptions()
        completedReported = false
        isCompleted = false
        lastInputCorrect = null
        showOptions = true
        showResetButton = false
        updateButtons()
    }

    fun onParagraphLongClick(paragraphIndex: Int) {
        val newTextState = textState.copyWithVersionInc()
        // An out-of-range index leaves the state unchanged.
        val paragraphState = newTextState.paragraphStates.getOrNull(paragraphIndex) ?: return
        MemorizeParagraphSelector.processParagraphSelection(newTextState, paragraphState)
        // All the words of the paragraphs that aren't selected are shown.
        for (wordState in newTextState.paragraphStates.filter { !it.isSelected }.flatMap { it.lexemeStates }) {
            wordState.visibility = LexemeVisibility.VISIBLE
            wordState.mistakeCount = 0
        }
        // A selected paragraph gets its words and symbols hidden.
        if (paragraphState.isSelected) {
            for (wordState in paragraphState.wordsAndSymbols()) {
                wordState.visibility = LexemeVisibility.HIDDEN
                wordState.mistakeCount = 0
            }
        }
        newTextState.focusOnFirstAvailableWord()
        textState = newTextState
        refreshOptions()
        updateButtons()
    }

    private fun refreshOptions(textState: ExerciseTextState = this.textState) {
        // One of the options is always the correct word. Finding it first from the beginning.
        // Others - from the following selected words. They are distinct.
        // If there are less than 5 options, then more options are added from the previous part of the
        // selected text, also distinct.
        // After that all the options are shuffled.
        val correctWordState = wordsFinder.firstAvailableWord(textState) ?: run {
            // No word left to guess means no options.
            options = emptyList()
            return
        }
        val correctWord = correctWordState.source.value
        val options = mutableListOf(correctWordState)

        val wordsToChooseFrom = textState.paragraphStates
            .filter { it.isSelected }
            .flatMap { it.lexemeStates }
            .filter { it.source.type == LexemeType.WORD }

        // If the correct word is not among the selected words, indexOf gives -1 and the search
        // starts from the first selected word.
        val indexOfCorrectWord = wordsToChooseFrom.indexOf(correctWordState).coerceAtLeast(0)
        // Adding options from the (current-correct-word-excluded) rest of the selected words.
        options += wordsToChooseFrom.subList(indexOfCorrectWord, wordsToChooseFrom.size)
            .distinctBy { it.source.value.lowercase() }
            .filter { it.source.value.lowercase() != correctWord.lowercase() }
            .take(NUMBER_OF_OPTIONS - options.size)

        // If more options are needed.
        val missingOptions = NUMBER_OF_OPTIONS - options.size
        // With fewer than five distinct selected words, the list stays shorter than five.
        if (missingOptions > 0) {
            // Adding options from the (current-correct-word-excluded) preceding part of the selected words,
            // nearest first.
            options += wordsToChooseFrom.subList(0, indexOfCorrectWord)
                .reversed()
                .distinctBy { it.source.value.lowercase() }
                .filter { it.source.value.lowercase() != correctWord.lowercase() }
                .take(missingOptions)
        }
        options.shuffle(random = random)

        // The uppercase form is only for display; originalText is what onOptionClick compares.
        this.options = options.map { TextOrderingOption(it.source.value.uppercase(), it.source.value) }
    }

    private fun updateButtons() {
        showOptions = wordsFinder.hasAvailableWordsLeft(textState)
        // The reset button is shown exactly when the options are not.
        showResetButton = !showOptions
    }

    private fun checkCompletion() {
        if (!wordsFinder.hasAvailableWordsLeft(textState) && !completedReported) {
            completedReported = true
            isCompleted = true
        }
    }

    private fun String.normalize(language: String): String {
        normalizer.setWord(this, language.ifBlank { null })
        return normalizer.nf2()
    }

    private fun ExerciseTextState.selectedParagraphs(): List<ParagraphState> =
        paragraphStates.filter { it.isSelected }

    private fun ExerciseTextState.selectedWordsAndSymbols(): List<LexemeState> =
        selectedParagraphs().flatMap { it.wordsAndSymbols() }

    private fun ParagraphState.wordsAndSymbols(): List<LexemeState> =
        lexemeStates.filter { it.source.type == LexemeType.WORD || it.source.type == LexemeType.SYMBOL }

    private fun ExerciseTextState.resetAndHideWordsStates() {
        selectedWordsAndSymbols().forEach {
            it.visibility = LexemeVisibility.HIDDEN
            it.mistakeCount = 0
        }
    }

    private fun ExerciseTextState.focusOnFirstAvailableWord() {
        // Focus is cleared in every paragraph, including unselected ones, so at most one word
        // stays focused.
        paragraphStates.flatMap { it.lexemeStates }.forEach { it.isFocused = false }
        wordsFinder.firstAvailableWord(this)?.isFocused = true
    }
}
