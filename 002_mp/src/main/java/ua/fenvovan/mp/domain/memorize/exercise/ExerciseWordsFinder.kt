package ua.fenvovan.mp.domain.memorize.exercise

/**
 * A set of utils for selecting which word to verify next.
 */
class ExerciseWordsFinder(
    /**
     * Returns whether lexeme participates what we learn or recite.
     */
    private val isMemorizable: (lexemeState: LexemeState) -> Boolean,

    /**
     * True if lexeme is available to learn now. False otherwise.
     * Similar to [isMemorizable] but usually a tighter condition.
     */
    private val isAvailable: (lexemeState: LexemeState) -> Boolean,
) {
    companion object {
        /**
         * For the word hiding exercise words and titles are learned while they are still visible.
         */
        fun wordHiding(): ExerciseWordsFinder {
            // A word is a candidate only while it is still visible, so hiding it takes it out of
            // the candidates.
            return ExerciseWordsFinder(
                isMemorizable = { lexemeState ->
                    lexemeState.source.type == LexemeType.WORD || lexemeState.source.type == LexemeType.TITLE
                },
                isAvailable = { it.visibility == LexemeVisibility.VISIBLE },
            )
        }

        /**
         * For text ordering and first letter exercises only words are learned, while they are not visible yet.
         */
        fun textOrderingOrFirstLetter(): ExerciseWordsFinder {
            // This is the reverse of wordHiding: a word stays a candidate until it becomes
            // visible.
            return ExerciseWordsFinder(
                isMemorizable = { lexemeState ->
                    lexemeState.source.type == LexemeType.WORD
                },
                isAvailable = { it.visibility != LexemeVisibility.VISIBLE },
            )
        }

        fun recitation(): ExerciseWordsFinder {
            return ExerciseWordsFinder(
                isMemorizable = { lexemeState ->
                    lexemeState.source.type == LexemeType.WORD
                },
                isAvailable = { lexemeState ->
                    lexemeState.visibility != LexemeVisibility.VISIBLE
                        || lexemeState.recognitionConfidence == null
                        || lexemeState.recognitionConfidence != 1f
                }
            )
        }
    }

    /**
     * Keeps paragraph order and then lexeme order, so results follow the text from start to end.
     */
    fun wordsFromSelectedParagraphs(textState: ExerciseTextState): List<LexemeState> {
        return textState.paragraphStates
            .filter { it.isSelected }
            .flatMap { it.lexemeStates }
            .filter(isMemorizable)
    }

    fun findAvailableWords(words: List<LexemeState>): List<LexemeState> {
        return words.filter(isAvailable)
    }

    /**
     * Returns null when no selected paragraph has an available word left.
     */
    fun firstAvailableWord(textState: ExerciseTextState): LexemeState? {
        return findAvailableWords(words = wordsFromSelectedParagraphs(textState)).firstOrNull()
    }

    /**
     * Gives the same answer as firstAvailableWord(textState) != null.
     */
    fun hasAvailableWordsLeft(textState: ExerciseTextState): Boolean {
        return wordsFromSelectedParagraphs(textState).any(isAvailable)
    }
}
