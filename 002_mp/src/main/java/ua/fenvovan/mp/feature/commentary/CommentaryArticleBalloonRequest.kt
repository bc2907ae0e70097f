/*
 * Immutable request for a commentary article balloon: it names the module, Bible module,
 * reference, content scale and source window id. The anchor word, scroll location and hyperlink
 * are optional and default to null.
 */
package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation

data class CommentaryArticleBalloonRequest(
    val moduleAbbreviation: String,
    val bibleModuleAbbreviation: String,
    val reference: BibleReference,
    val contentScalePercentage: Int,
    val sourceWindowId: String,
    val anchorWordKey: BibleWordKey? = null,
    val anchorScrollWordLocation: BibleScrollWordLocation? = null,
    val hyperlink: CommentaryHyperlinkData? = null,
)
