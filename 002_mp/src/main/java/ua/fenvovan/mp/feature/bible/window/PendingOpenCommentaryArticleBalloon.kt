/*
 * Immutable value carrying a module abbreviation and Bible reference, plus an optional commentary
 * hyperlink, word key and scroll location; generated equality compares all five fields.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation

data class PendingOpenCommentaryArticleBalloon(
    val moduleAbbreviation: String,
    val reference: BibleReference,
    val hyperlink: CommentaryHyperlinkData? = null,
    val wordKey: BibleWordKey? = null,
    val scrollWordLocation: BibleScrollWordLocation? = null,
)
