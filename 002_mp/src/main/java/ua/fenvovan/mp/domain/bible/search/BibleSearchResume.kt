package ua.fenvovan.mp.domain.bible.search

/** Continuation position for resuming a search. */
data class BibleSearchResume(
    val moduleIndex: Int,
    val candidateOffset: Int,
)
