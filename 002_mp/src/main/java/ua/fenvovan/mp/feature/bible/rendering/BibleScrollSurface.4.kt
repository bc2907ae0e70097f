/*
 * Provides the glue between the Bible scroll surface and its popup balloons. Balloon body
 * rectangles measured in content coordinates are moved right by the content origin before being
 * stored in shared MutableState holders, so they line up with the surface. Footnote hyperlink and
 * word taps are turned into BibleWindowUiEvent values passed to one onEvent callback.
 * BibleScrollBalloonLayer forwards the balloon props, scroll controller and line snapshot to
 * ModuleHtmlArticleBalloonLayer and routes its word hits back through that same callback.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayer
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayerProps

/**
 * Builds an offset that moves only along x by the content origin; y is always zero.
 */
private fun Density.contentOriginOffset(contentOriginXPx: Int): IntOffset = IntOffset(contentOriginXPx, 0)

/**
 * A null bounds stays null, so the stored footnote rectangle is cleared rather than shifted. For
 * example, left 10 and right 50 with an origin of 24 become 34 and 74, while top and bottom stay
 * the same.
 */
private fun shiftFootnoteBalloonBounds(
    contentOriginXPx: Int,
    footnoteBalloonBodyBounds: MutableState<Rect?>,
    bounds: Rect?,
) {
    setFootnoteBalloonBodyBounds(
        footnoteBalloonBodyBounds = footnoteBalloonBodyBounds,
        bounds = bounds?.let {
            Rect(
                left = it.left + contentOriginXPx,
                top = it.top,
                right = it.right + contentOriginXPx,
                bottom = it.bottom,
            )
        },
    )
}

/**
 * Same horizontal shift as for footnotes, but bounds is never null here, so the remark rectangle
 * is always replaced and never cleared.
 */
private fun shiftRemarkBalloonBounds(
    contentOriginXPx: Int,
    remarkBalloonBodyBounds: MutableState<Rect?>,
    bounds: Rect,
) {
    setRemarkBalloonBodyBounds(
        remarkBalloonBodyBounds = remarkBalloonBodyBounds,
        bounds = Rect(
            left = bounds.left + contentOriginXPx,
            top = bounds.top,
            right = bounds.right + contentOriginXPx,
            bottom = bounds.bottom,
        ),
    )
}

/**
 * Each footnote link kind maps to its own event type, so whoever handles onEvent decides how to
 * navigate.
 */
private fun footnoteCommentaryHyperlinkActivated(
    onEvent: (BibleWindowUiEvent) -> Unit,
    moduleAbbreviation: String,
    reference: BibleReference,
) {
    onEvent(BibleWindowUiEvent.FootnoteCommentaryHyperlinkActivated(moduleAbbreviation, reference))
}

private fun footnoteBibleHyperlinkActivated(
    onEvent: (BibleWindowUiEvent) -> Unit,
    reference: BibleReference,
) {
    onEvent(BibleWindowUiEvent.FootnoteBibleHyperlinkActivated(reference))
}

private fun footnoteDictionaryHyperlinkActivated(
    onEvent: (BibleWindowUiEvent) -> Unit,
    topic: String,
) {
    onEvent(BibleWindowUiEvent.FootnoteDictionaryHyperlinkActivated(topic))
}

/**
 * Every word hit coming from a balloon is reported as a TAP activation, whatever gesture produced
 * it.
 */
private fun wordHitActivated(onEvent: (BibleWindowUiEvent) -> Unit, hit: BibleScrollWordHit) {
    activateBibleScrollWordHit(
        hit = hit,
        activationType = BibleContentWordActivationType.TAP,
        onEvent = onEvent,
    )
}

@Composable
private fun BibleScrollBalloonLayer(
    balloonProps: ModuleHtmlArticleBalloonLayerProps,
    scrollController: BibleScrollController,
    snapshot: BibleScrollLinesSnapshot,
    contentWidthPx: Int,
    balloonViewportHeightPx: Int,
    onEvent: (BibleWindowUiEvent) -> Unit,
    replacedBalloonBackEnabled: Boolean,
    onReplacedBalloonBack: () -> Unit,
) {
    // Keyed on onEvent, so the same lambda instance is kept across recompositions until the
    // callback itself changes.
    val onWordHit = androidx.compose.runtime.remember(onEvent) {
        { hit: BibleScrollWordHit ->
            wordHitActivated(onEvent, hit)
        }
    }
    ModuleHtmlArticleBalloonLayer(
        commentaryRequest = balloonProps.commentaryRequest,
        dictionaryRequests = balloonProps.dictionaryRequests,
        dependencies = balloonProps.dependencies,
        actions = balloonProps.actions,
        scrollController = scrollController,
        snapshot = snapshot,
        // Balloon line breaks use the full column width, not minus `bibleContentOriginXPx`.
        contentWidthPx = contentWidthPx,
        contentViewportHeightPx = balloonViewportHeightPx,
        topInsetPx = contentWidthPx,
        dictionaryModuleQuickSelectionInput = balloonProps.dictionaryModuleQuickSelectionInput,
        studyContentScalePercentage = balloonProps.studyContentScalePercentage,
        studyContentScalePreviewPercentage = balloonProps.studyContentScalePreviewPercentage,
        studyBodyTextPinchChangesContentScale = balloonProps.pinchChangesContentScale,
        edgeToEdgeHost = balloonProps.edgeToEdgeHost,
        showControlButtonsUnderBalloon = balloonProps.showControlButtonsUnderBalloon,
        commentaryOverDictionary = balloonProps.commentaryOverDictionary,
        commentaryTtsHighlightPlainTextRange = balloonProps.commentaryTtsHighlightPlainTextRange,
        onWordHit = onWordHit,
        replacedBalloonBackEnabled = replacedBalloonBackEnabled,
        onReplacedBalloonBack = onReplacedBalloonBack,
    )
}
