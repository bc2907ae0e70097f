package ua.fenvovan.mp.feature.bible.balloon

import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest

/** Commentary or dictionary balloon request to return to; either may be absent. */
data class StudyBalloonReturnEntry(
    val commentary: CommentaryArticleBalloonRequest? = null,
    val dictionary: DictionaryArticleBalloonRequest? = null,
) {
    /**
     * True only when both requests are null; either one alone makes the entry non-empty.
     */
    val isEmpty: Boolean get() = commentary == null && dictionary == null
}
