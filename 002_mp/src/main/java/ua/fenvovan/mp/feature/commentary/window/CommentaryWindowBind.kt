/*
 * Holds everything a commentary window displays and turns it into a load request. It also builds
 * equality keys that decide when the window rebinds or reloads. The shown fragment range is
 * produced lazily by a callback, and only when a request is built.
 */
package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryArticleApplicabilityRange
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.style.AppearanceStyle

data class CommentaryWindowBind(
    val windowId: String,
    val moduleAbbreviation: String,
    val bibleModuleAbbreviation: String,
    val reference: BibleReference,
    val showMode: CommentaryShowMode = CommentaryShowMode.CURRENT_VERSE,
    val synchronizeWindow: Boolean = true,
    val appearanceStyle: AppearanceStyle,
    val useNightMode: Boolean = false,
    val reloadToken: Long = 0L,
    val contentScalePercentage: Int = 100,
    val resolveShownFragmentRange: () -> CommentaryArticleApplicabilityRange? = { null },
    val hyperlink: CommentaryHyperlinkData? = null,
    val tappedFootnoteMarker: String? = null,
) {
    // The range callback runs only in SHOWN_FRAGMENT mode, so each request in that mode can pick
    // up a fresh range; every other mode sends null.
    fun toRequest(): CommentaryWindowRequest = CommentaryWindowRequest(
        moduleAbbreviation = moduleAbbreviation,
        bibleModuleAbbreviation = bibleModuleAbbreviation,
        reference = reference,
        showMode = showMode,
        shownFragmentRange = if (showMode == CommentaryShowMode.SHOWN_FRAGMENT) resolveShownFragmentRange() else null,
        hyperlink = hyperlink,
        tappedFootnoteMarker = tappedFootnoteMarker,
    )

    // Differs from reloadKey only by synchronizeWindow, so toggling synchronization changes this
    // key but leaves the reload key equal.
    fun bindKey(): List<Any?> = reloadKey() + synchronizeWindow

    // The reference appears as book, chapter and verse numbers rather than the object itself.
    // windowId and the range callback are left out, so a new lambda instance never changes the
    // key.
    fun reloadKey(): List<Any?> = listOf(
        moduleAbbreviation, bibleModuleAbbreviation,
        reference.bookNumber, reference.chapterNumber, reference.verseNumber,
        showMode, appearanceStyle, useNightMode, reloadToken, contentScalePercentage,
        hyperlink, tappedFootnoteMarker,
    )
}
