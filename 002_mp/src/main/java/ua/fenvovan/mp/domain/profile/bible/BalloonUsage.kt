/*
 * Pure boolean rules that decide whether a footnote, commentary or dictionary topic opens in a
 * balloon; a maximized Bible window forces a balloon in each case.
 */
package ua.fenvovan.mp.domain.profile.bible

object BalloonUsage {
    fun shouldOpenFootnoteInBalloon(
        openingInBalloonFootnote: Boolean,
        isBibleWindowMaximized: Boolean,
    ): Boolean =
        openingInBalloonFootnote || isBibleWindowMaximized

    /**
     * && binds tighter than ||, so an existing commentary window only cancels the setting and
     * never overrides maximization.
     */
    fun shouldOpenCommentaryInBalloon(
        openingInBalloonCommentary: Boolean,
        hasCommentaryWindow: Boolean,
        isBibleWindowMaximized: Boolean,
    ): Boolean =
        openingInBalloonCommentary && !hasCommentaryWindow || isBibleWindowMaximized

    fun shouldOpenDictionaryTopicInBalloon(
        openingInBalloonForTopicKind: Boolean,
        hasMatchingKindWindow: Boolean,
        isBibleWindowMaximized: Boolean,
    ): Boolean =
        isBibleWindowMaximized || openingInBalloonForTopicKind && !hasMatchingKindWindow
}
