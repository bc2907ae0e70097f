package ua.fenvovan.mp.domain.memorize.exercise

data class LexemeState(
    val source: Lexeme,
    var visibility: LexemeVisibility = LexemeVisibility.VISIBLE,
    var isFocused: Boolean = false,
    var mistakeCount: Int = 0,
    /** Voice recognition confidence for this lexeme; 1.0 means confidently recognized, null means none. */
    var recognitionConfidence: Float? = null,
) {

    /**
     * Only exactly 1.0 counts; any lower confidence or null is not confident.
     */
    fun isConfidentlyRecognized(): Boolean = recognitionConfidence == 1f

    /**
     * The copy shares source but has its own mutable fields, so changing it leaves this instance
     * unchanged.
     */
    fun copyMutable(): LexemeState =
        LexemeState(source, visibility, isFocused, mistakeCount, recognitionConfidence)

    fun resetRecognition() {
        recognitionConfidence = null
    }

    companion object {

        /** Turns any [LexemeVisibility.PEEKING] lexemes back to [LexemeVisibility.HIDDEN]. */
        fun hidePeeking(lexemes: List<LexemeState>) {
            lexemes.filter { it.visibility == LexemeVisibility.PEEKING }
                .forEach { it.visibility = LexemeVisibility.HIDDEN }
        }
    }
}
