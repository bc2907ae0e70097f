package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings

/** Content word kinds treated as built-in hyperlink tap triggers. */
internal val bibleBuiltInHyperlinkWordKinds: Set<BibleContentWordKind> = setOf(
    BibleContentWordKind.VERSE_NUMBER,
    BibleContentWordKind.CROSS_REFERENCE,
    BibleContentWordKind.COMMENTARY_HYPERLINK,
    BibleContentWordKind.ANNOTATION_CATEGORY,
    BibleContentWordKind.ANNOTATION_COMMENT,
    BibleContentWordKind.ANNOTATION_COMMENT_LINK,
    BibleContentWordKind.FOOTNOTE_MARKER,
)

/** Text-like Bible words eligible for configurable dictionary lookup actions. */
internal val bibleWordDictionaryLookupKinds: Set<BibleContentWordKind> = setOf(
    BibleContentWordKind.VERSE_TEXT,
    BibleContentWordKind.STRONG_NUMBER,
    BibleContentWordKind.INTERLINEAR_STRONG_NUMBER,
    BibleContentWordKind.INTERLINEAR_MORPHOLOGY,
    BibleContentWordKind.INSERTED_WORD,
    BibleContentWordKind.INSERTED_WORDS_OF_JESUS,
    BibleContentWordKind.EMPHASIS,
    BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS,
    BibleContentWordKind.NOTE,
    BibleContentWordKind.INTERLINEAR_EXPLANATION,
    BibleContentWordKind.WORDS_OF_JESUS,
)

/** Single-tap quarters scroll is currently never suppressed. */
@Suppress("UNUSED_PARAMETER")
internal fun shouldSuppressQuartersScrollOnSingleTap(
    scrollByTapOffWhenStrongNumbersShown: Boolean,
    moduleContainsStrongNumbers: Boolean,
    showingStrongNumbers: Boolean,
): Boolean = false

/** Whether [onSingleTap] may run quarters scroll logic. */
internal fun shouldScrollOnSingleTap(
    tapAction: BibleWindowTapAction,
    suppressQuartersScroll: Boolean,
): Boolean = when (tapAction) {
    // Scroll-capable actions scroll unless suppressed. shouldSuppressQuartersScrollOnSingleTap
    // returns false, so these currently always scroll.
    BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP,
    BibleWindowTapAction.SCROLL_HYPERLINK_ON_TAP,
    -> !suppressQuartersScroll
    // Hyperlink-only actions never run quarters scroll on a single tap.
    BibleWindowTapAction.HYPERLINK_ON_TAP_NO_DOUBLE,
    BibleWindowTapAction.HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL,
    -> false
}

/** Whether [onSingleTap] may attempt word hyperlink hit testing before quarters scroll. */
internal fun shouldTryWordHyperlinkOnSingleTap(tapAction: BibleWindowTapAction): Boolean = tapAction.activatesOnSingleTap()

/** Whether [onDoubleTap] should try word hyperlinks before quarters scroll. */
internal fun shouldTryWordHyperlinkOnDoubleTap(tapAction: BibleWindowTapAction): Boolean = !tapAction.activatesOnSingleTap() ||
    tapAction == BibleWindowTapAction.SCROLL_HYPERLINK_ON_TAP

/** Whether triple-tap should try an extra-tap word hyperlink (slot 2). */
internal fun supportsTripleTapExtraSlot(
    tapAction: BibleWindowTapAction,
    settings: BibleWordActionSettings,
): Boolean = !tapAction.activatesOnSingleTap() && settings.hyperlinkExtraTap != BibleWordAction.NO_ACTION

/** Maps press count to the extra-tap slot for hyperlink lookup. */
internal fun isHyperlinkExtraTap(
    tapAction: BibleWindowTapAction,
    doubleTap: Boolean,
    tripleTap: Boolean,
): Boolean = when (tapAction) {
    // For these actions a double tap is the normal hyperlink tap, so only a triple tap selects the
    // extra slot.
    BibleWindowTapAction.SCROLL_HYPERLINK_ON_DOUBLE_TAP,
    BibleWindowTapAction.HYPERLINK_ON_DOUBLE_TAP_NO_SCROLL,
    -> tripleTap
    // A single tap is the normal hyperlink tap here. A double tap uses the extra slot, and a
    // triple tap does not.
    BibleWindowTapAction.SCROLL_HYPERLINK_ON_TAP -> doubleTap && !tripleTap
    // This action has no extra-tap slot.
    BibleWindowTapAction.HYPERLINK_ON_TAP_NO_DOUBLE -> false
}

/**
 * Returns null whenever the configured action is NO_ACTION.
 */
internal fun bibleWordActionForActivation(
    activationType: BibleContentWordActivationType,
    extraTap: Boolean,
    settings: BibleWordActionSettings,
): BibleWordAction? = when (activationType) {
    // Tap and double tap share the hyperlink setting. extraTap picks between the normal and the
    // extra-tap action.
    BibleContentWordActivationType.TAP,
    BibleContentWordActivationType.DOUBLE_TAP,
    ->
        settings.actionForHyperlink(extraTap).takeIf { it != BibleWordAction.NO_ACTION }
    // Rubbing and circling have their own settings and ignore extraTap.
    BibleContentWordActivationType.HORIZONTAL_RUBBING ->
        settings.horizontalRub.takeIf { it != BibleWordAction.NO_ACTION }
    BibleContentWordActivationType.CIRCULAR_MOVEMENT ->
        settings.circling.takeIf { it != BibleWordAction.NO_ACTION }
}

/** Whether long-press may open the Bible action mode for a verse gesture. */
internal fun dispatchesActionModeLongPress(
    actionModeActive: Boolean,
    selectVerseTouches: Boolean,
): Boolean = !actionModeActive || selectVerseTouches
