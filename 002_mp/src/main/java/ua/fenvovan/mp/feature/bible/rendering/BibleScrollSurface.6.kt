/*
 * Two private helpers for the Bible scroll surface. One is a composable that forwards every
 * argument it receives, in the same order, to BibleScrollSurface and adds no logic or state of its
 * own. The other writes a preview scale into a GraphicsLayerScope supplied by the caller. It
 * scales both axes by one ratio and pins the pivot at a horizontal pixel offset along the top
 * edge. Neither helper keeps state between calls, and they do not call each other.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupSnapshot
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorState
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayerProps
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

// Re-invokes BibleScrollSurface with the same arguments when its scope recomposes.
@Composable
private fun invokeBibleScrollSurface(snapshot: BibleScrollLinesSnapshot, appearance: BibleTextAppearance, alternateAppearance: BibleTextAppearance, scrollController: BibleScrollController, textContentPadding: PaddingValues, wideWindowTextLayout: WideWindowTextContentWidthLayout, savedWideWindowMaxWidthDp: Float?, contentWidthAdjustersVisible: Boolean, onWideWindowMaxWidthPreviewChanged: (Float) -> Unit, onWideWindowMaxWidthChanged: (Float) -> Unit, onContentWidthAdjustersDismissedAfterDrag: () -> Unit, savedContentScalePercentage: Int, previewContentScalePercentage: Int?, previewVisualScaleRatio: Float, onWorkspaceContentScalePreviewChanged: (Int) -> Unit, onWorkspaceContentScaleCommitted: (Int) -> Unit, studyContentScalePercentage: Int, studyContentScalePreviewPercentage: Int?, onStudyContentScalePreviewChanged: (Int) -> Unit, onStudyContentScaleCommitted: (Int) -> Unit, moduleHtmlFontsBaseUrl: String, contentScalePinchEnabled: Boolean, recognizeGestures: Boolean, longTouchStartsSelection: Boolean, pinchChangesContentScale: Boolean, onHorizontalSwipe: (Float, Float) -> Unit, contentHeightPx: Int, viewportHeightPx: Int, viewportWidthPx: Int, scrollInertiaEnabled: Boolean, scrollBarVisible: Boolean, highlightedWordKey: BibleWordKey, highlightedWordKind: BibleContentWordKind, highlightedScrollWordLocation: BibleScrollWordLocation, findMatchHighlightBounds: List<*>, textPrepareEngine: BibleTextPrepareEngine, markupSnapshot: BibleMarkupSnapshot, showWordsHighlighting: Boolean, showRemarks: Boolean, showAnnotations: Boolean, showAnnotationBackground: Boolean, bookAnnotations: AnnotationsInBibleTextBook, readingPlanItem: ReadingPlanItem, readingPlaces: List<*>, readingPlanBookNumber: Int, actionModeState: BibleActionModeState, selectIndividualWords: Boolean, gestureStableKey: Any, remarkEditor: BibleRemarkEditorState, footnoteViewer: BibleFootnoteViewerState, replacedBalloonBackEnabled: Boolean, onReplacedBalloonBack: () -> Unit, onFootnoteViewerDismissedWithoutBack: () -> Unit, showRemarkTimestamps: Boolean, remarkEditingStartMode: BibleRemarkEditingStartMode, capitalizeSentences: Boolean, recognizeModuleAbbreviationsInReferences: Boolean, autoHyperlinkBibleReferencesAsYouType: Boolean, moduleLanguage: String, moduleAbbreviation: String, recognizeBibleReferences: RecognizeBibleReferencesUseCase, smoothScrollDurationMs: Int, smoothScroller: BibleSmoothScroller, screenQuartersTapActions: ScreenQuartersTapActions, tapSettings: BibleScrollTapSettings, readingChapterNumber: Int, readingVerseNumber: Int, moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps, showControlButtonsUnderBalloon: Boolean, edgeToEdgeHost: Boolean, wordActivationMode: ModuleHtmlWordActivationMode, onWordActivated: (String) -> Unit, onEvent: (Any) -> Unit, actionModeButtons: List<*>, onUserScroll: (Float) -> Unit, onUserScrollStarted: () -> Unit, panelMotion: BibleWindowPanelMotion, onSmoothScrollStarted: () -> Unit, onSmoothScrollAbandoned: () -> Unit, onSmoothScrollFinished: () -> Unit, windowId: String, modifier: Modifier) { 
    // Every argument is passed by position, so the order here must match BibleScrollSurface's
    // parameter list exactly. Many neighbouring parameters share a type, such as contentHeightPx,
    // viewportHeightPx and viewportWidthPx (all Int) or the run of Boolean flags. If two of them
    // were swapped, the code would still compile, but the wrong values would reach the surface.
    // When a parameter is added or moved, it has to be changed in the signature above and in this
    // call at the same place.
    BibleScrollSurface(snapshot, appearance, alternateAppearance, scrollController, textContentPadding, wideWindowTextLayout, savedWideWindowMaxWidthDp, contentWidthAdjustersVisible, onWideWindowMaxWidthPreviewChanged, onWideWindowMaxWidthChanged, onContentWidthAdjustersDismissedAfterDrag, savedContentScalePercentage, previewContentScalePercentage, previewVisualScaleRatio, onWorkspaceContentScalePreviewChanged, onWorkspaceContentScaleCommitted, studyContentScalePercentage, studyContentScalePreviewPercentage, onStudyContentScalePreviewChanged, onStudyContentScaleCommitted, moduleHtmlFontsBaseUrl, contentScalePinchEnabled, recognizeGestures, longTouchStartsSelection, pinchChangesContentScale, onHorizontalSwipe, contentHeightPx, viewportHeightPx, viewportWidthPx, scrollInertiaEnabled, scrollBarVisible, highlightedWordKey, highlightedWordKind, highlightedScrollWordLocation, findMatchHighlightBounds, textPrepareEngine, markupSnapshot, showWordsHighlighting, showRemarks, showAnnotations, showAnnotationBackground, bookAnnotations, readingPlanItem, readingPlaces, readingPlanBookNumber, actionModeState, selectIndividualWords, gestureStableKey, remarkEditor, footnoteViewer, replacedBalloonBackEnabled, onReplacedBalloonBack, onFootnoteViewerDismissedWithoutBack, showRemarkTimestamps, remarkEditingStartMode, capitalizeSentences, recognizeModuleAbbreviationsInReferences, autoHyperlinkBibleReferencesAsYouType, moduleLanguage, moduleAbbreviation, recognizeBibleReferences, smoothScrollDurationMs, smoothScroller, screenQuartersTapActions, tapSettings, readingChapterNumber, readingVerseNumber, moduleHtmlArticleBalloon, showControlButtonsUnderBalloon, edgeToEdgeHost, wordActivationMode, onWordActivated, onEvent, actionModeButtons, onUserScroll, onUserScrollStarted, panelMotion, onSmoothScrollStarted, onSmoothScrollAbandoned, onSmoothScrollFinished, windowId, modifier)
} 

// Scales the layer by the preview ratio around the content's left edge at the top;
// the origin falls back to 0 while the layer has no width yet.
private fun applyBiblePreviewScaleLayer(ratio: Float, contentOriginXPx: Float, graphicsLayer: GraphicsLayerScope) { 
    // The same ratio goes to both axes, so glyph proportions stay unchanged during the preview. A
    // ratio of 1 leaves the layer drawn at its normal size.
    graphicsLayer.scaleX = ratio 
    graphicsLayer.scaleY = ratio 
    // The size is the layer's measured size in pixels. contentOriginXPx must be in the same pixel
    // units for the division below to yield a meaningful fraction.
    val width = graphicsLayer.size.width 
    // TransformOrigin takes fractions of the layer size rather than pixels, so the pixel offset is
    // divided by the width. For example, contentOriginXPx 120 on a 480-pixel-wide layer gives an
    // origin of 0.25. The width check also stops a float division by zero, which would give an
    // infinite or NaN origin.
    val originX = if (width > 0f) { contentOriginXPx / width } else { 0f } 
    // A vertical fraction of 0 anchors the pivot to the top edge, so the top stays put and the
    // scaled content grows or shrinks downward. With ratio 1.2 and the origin above, a point 100
    // pixels below the top is drawn 120 pixels below it. A point 40 pixels right of the pivot is
    // drawn 48 pixels right of it.
    graphicsLayer.transformOrigin = TransformOrigin(originX, 0f) 
}
