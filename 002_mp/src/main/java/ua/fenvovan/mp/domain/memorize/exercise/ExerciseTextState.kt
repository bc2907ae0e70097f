/*
 * Builds and versions the per-exercise view of a text, pairing each source paragraph with its
 * selection flag and per-lexeme states. A new state starts at version 0, and each
 * copyWithVersionInc gives a fresh copy one version higher.
 */
package ua.fenvovan.mp.domain.memorize.exercise

data class ExerciseTextState(
    val source: MemorizeExerciseText,
    val paragraphStates: List<ParagraphState>,
    val version: Int,
) {

    companion object {
        /**
         * A preselection overrides defaultSelected: with startAt 1 and endAt 2, only paragraphs at
         * indices 1 and 2 are selected, and an inverted range selects none.
         */
        fun from(
            text: MemorizeExerciseText,
            preselection: ParagraphPreselection? = null,
            defaultSelected: Boolean = true,
        ): ExerciseTextState {
            return ExerciseTextState(
                source = text,
                paragraphStates = text.paragraphs.mapIndexed { index, paragraph ->
                    ParagraphState(
                        source = paragraph,
                        lexemeStates = paragraph.lexemes.map(::LexemeState),
                        isSelected = preselection?.let { index in it.startAt..it.endAt } ?: defaultSelected,
                    )
                },
                version = 0,
            )
        }
    }

    /**
     * Every call adds one to the version, so 0 becomes 1, while paragraph sources and selection
     * flags carry over unchanged.
     */
    fun copyWithVersionInc(): ExerciseTextState {
        // Copies every lexeme state so the new state does not share mutable lexemes with the old one.
        return copy(
            paragraphStates = paragraphStates.map {
                it.copy(
                    lexemeStates = it.lexemeStates.map {
                        it.copyMutable()
                    }
                )
            },
            version = version + 1,
        )
    }
}
