/*
 * Carries one search outcome: found verses, match count, cancelled flag, and optional resume
 * position or failure message.
 */
package ua.fenvovan.mp.domain.bible.search

data class BibleSearchResult(
    val verses: List<BibleSearchFoundVerse>,
    val cancelled: Boolean,
    val matchCount: Int,
    val resume: BibleSearchResume? = null,
    val failureMessage: String? = null,
)
