package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryArticleApplicabilityRange
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDisplaySurface

/**
 * Only the two module abbreviations, the reference and the show mode must be given; every other
 * field has a default.
 */
data class CommentaryWindowRequest(
    val moduleAbbreviation: String,
    val bibleModuleAbbreviation: String,
    val reference: BibleReference,
    val showMode: CommentaryShowMode,
    /**
     * The shown commentary fragment range, or null when none is given.
     */
    val shownFragmentRange: CommentaryArticleApplicabilityRange? = null,
    /**
     * A followed hyperlink, or null when none is given.
     */
    val hyperlink: CommentaryHyperlinkData? = null,
    /**
     * Marker of the tapped commentary footnote, or null when none is given.
     */
    val tappedFootnoteMarker: String? = null,
    /**
     * The display surface; defaults to WINDOW.
     */
    val surface: ModuleHtmlDisplaySurface = ModuleHtmlDisplaySurface.WINDOW,
)
