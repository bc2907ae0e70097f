package ua.fenvovan.mp.domain.note

/**
 * One occurrence of a query inside a note, rendered as the sentence containing it.
 */
data class NoteSearchExcerpt(
    /** The sentence containing the match. */
    val sentence: String,
    /** Occurrence index of the query that this excerpt refers to. */
    val occurrence: Int,
)
