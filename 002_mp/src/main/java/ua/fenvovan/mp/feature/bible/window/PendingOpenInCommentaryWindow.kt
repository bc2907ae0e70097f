/*
 * Immutable value carrying a module abbreviation and Bible reference, plus an optional commentary
 * hyperlink and tapped footnote marker, both null by default.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData

data class PendingOpenInCommentaryWindow(
    val moduleAbbreviation: String,
    val reference: BibleReference,
    val hyperlink: CommentaryHyperlinkData? = null,
    val tappedFootnoteMarker: String? = null,
)
