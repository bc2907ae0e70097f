/*
 * One commentary search match: the source module, a reference label, a snippet and the full plain
 * text, plus a reference to navigate to.
 */
package ua.fenvovan.mp.feature.commentary.search

import ua.fenvovan.mp.domain.bible.BibleReference

data class CommentarySearchHit(
    val moduleAbbreviation: String,
    val moduleDescription: String,
    val referenceLabel: String,
    val snippet: String,
    val fullPlainText: String,
    val navigationReference: BibleReference,
)
