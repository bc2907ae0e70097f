package ua.fenvovan.mp.domain.note

/**
 * A single note's match set within a search.
 */
data class NoteSearchHit(
    val path: NotePath,
    val displayPath: String,
    val excerpts: List<NoteSearchExcerpt>,
)
