/*
 * Carries one commentary load's result: trimmed abbreviations, show mode, composed HTML, module
 * style and article count.
 */
package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.commentary.CommentaryShowMode

/**
 * An unreadable commentary module yields moduleAvailable false, with empty HTML and zero articles.
 */
data class CommentaryWindowLoaded(
    val moduleAbbreviation: String,
    val bibleModuleAbbreviation: String,
    val bookAbbreviation: String,
    val showMode: CommentaryShowMode,
    val documentHtml: String,
    val htmlStyle: String = "",
    val articleCount: Int,
    val moduleAvailable: Boolean,
)
