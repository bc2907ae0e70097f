package ua.fenvovan.mp.feature.commentary.search

/** One UI page of hits plus resume cursor. */
data class CommentarySearchPage(
    val hits: List<CommentarySearchHit>,
    val resume: CommentarySearchResume?,
    val modulesSearched: Int,
    val modulesTotal: Int,
)
