/*
 * Holds one book's review items together with that book's number and title.
 */
package ua.fenvovan.mp.feature.bible.markup.review

data class RemarksReviewBookGroup(
    val bookNumber: Int,
    val bookTitle: String,
    val items: List<RemarksReviewItem>,
)
