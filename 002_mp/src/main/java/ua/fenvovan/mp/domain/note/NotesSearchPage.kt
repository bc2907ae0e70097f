/*
 * One page of hits, plus the path to resume scanning after.
 */
package ua.fenvovan.mp.domain.note

data class NotesSearchPage(
    val hits: List<NoteSearchHit>,
    val resumeAfterPath: String? = null,
)
