package ua.fenvovan.mp.domain.memorize.exercise

/**
 * A new LexemeState starts VISIBLE; the exercise hides words on reset.
 */
enum class LexemeVisibility {
    /** The phrase is clearly visible */
    VISIBLE,
    /** The phrase is hidden and requires the input from the user */
    HIDDEN,
    /** The phrase is temporarily shown and is turned back to [HIDDEN] afterwards */
    PEEKING
}
