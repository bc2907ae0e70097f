package ua.fenvovan.mp.feature.commentary.search

/** Resume cursor: module index + row offset within that module. */
data class CommentarySearchResume(
    val moduleIndex: Int = 0,
    val rowOffset: Int = 0,
)
