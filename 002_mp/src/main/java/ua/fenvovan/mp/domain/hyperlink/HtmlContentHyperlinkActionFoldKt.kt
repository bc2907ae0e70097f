/*
 * Lets callers handle a hyperlink action with one lambda per case instead of matching the
 * subclasses themselves. foldHtmlContentHyperlinkAction sends an already resolved action to the
 * matching lambda and returns that lambda's result. resolveAndFoldHtmlContentHyperlink first
 * resolves a raw href and then folds it, so both paths share the same dispatch.
 */
@file:JvmName("HtmlContentHyperlinkActionFoldKt")

package ua.fenvovan.mp.domain.hyperlink

import ua.fenvovan.mp.domain.bible.BibleReference

inline fun <R> foldHtmlContentHyperlinkAction(
    action: HtmlContentHyperlinkAction,
    onNavigateBible: (BibleReference) -> R,
    onOpenCommentary: (moduleAbbreviation: String?, reference: BibleReference) -> R,
    onOpenDictionary: (topic: String) -> R,
    onOpenStrongNumberUsage: (strongNumber: String) -> R,
    onOpenExternal: (url: String) -> R,
    onUnsupported: (info: HtmlContentHyperlinkInfo) -> R
): R =
    when (action) {
        is HtmlContentHyperlinkAction.NavigateBible -> onNavigateBible(action.reference)
        is HtmlContentHyperlinkAction.OpenCommentary -> onOpenCommentary(action.moduleAbbreviation, action.reference)
        is HtmlContentHyperlinkAction.OpenDictionary -> onOpenDictionary(action.topic)
        is HtmlContentHyperlinkAction.OpenStrongNumberUsage -> onOpenStrongNumberUsage(action.strongNumber)
        is HtmlContentHyperlinkAction.OpenExternal -> onOpenExternal(action.url)
        is HtmlContentHyperlinkAction.Unsupported -> onUnsupported(action.info)
    }

inline fun <R> resolveAndFoldHtmlContentHyperlink(
    href: String,
    commentaryModuleAbbreviation: String? = null,
    onNavigateBible: (BibleReference) -> R,
    onOpenCommentary: (moduleAbbreviation: String?, reference: BibleReference) -> R,
    onOpenDictionary: (topic: String) -> R,
    onOpenStrongNumberUsage: (strongNumber: String) -> R,
    onOpenExternal: (url: String) -> R,
    onUnsupported: (info: HtmlContentHyperlinkInfo) -> R
): R {
    // The abbreviation only reaches the result when the href resolves to a commentary link; for
    // other link types it is ignored.
    val action = resolveHtmlContentHyperlinkAction(
        href = href,
        commentaryModuleAbbreviation = commentaryModuleAbbreviation
    )

    return foldHtmlContentHyperlinkAction(
        action = action,
        onNavigateBible = onNavigateBible,
        onOpenCommentary = onOpenCommentary,
        onOpenDictionary = onOpenDictionary,
        onOpenStrongNumberUsage = onOpenStrongNumberUsage,
        onOpenExternal = onOpenExternal,
        onUnsupported = onUnsupported
    )
}
