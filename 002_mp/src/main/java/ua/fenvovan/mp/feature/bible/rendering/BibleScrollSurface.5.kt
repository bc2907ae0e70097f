/*
 * Draws the balloon overlays (remark editor, footnote viewer and module HTML article) over the
 * Bible scroll content, lined up with the text column. A Box shifted by the content origin and
 * sized to the content width hosts each overlay, and each overlay appears only when its state or
 * props are non-null. All three share the same scroll controller, lines snapshot and viewport
 * height, so their tails and positions follow the same scrolled lines. Body bounds that the remark
 * and footnote balloons report are moved back into the surface's coordinates and written into
 * MutableState holders that the caller owns. Box stacks its children in call order, so the article
 * balloon is drawn over the footnote balloon, and that one over the remark editor.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode
import ua.fenvovan.mp.feature.bible.balloon.BalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.balloon.LocalBalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteBalloonOverlay
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkBalloonOverlay
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayerProps
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

/**
 * Builds a purely horizontal pixel offset with y fixed at 0, so the overlay only moves sideways.
 * The Density receiver lets it be called directly inside the Modifier.offset lambda, which runs
 * with Density as its receiver.
 */
private fun Density.startPaddingOffset(
    startPaddingPx: Int,
): IntOffset = IntOffset(
    x = startPaddingPx,
    y = 0,
)

/**
 * Pixel values (contentOriginXPx, contentWidthPx, scrollViewportHeightPx) describe the content
 * column inside the surface. Each nullable state or props argument switches its overlay on or off
 * independently, and all three can be present at once. The two MutableState<Rect?> holders are
 * written here and read elsewhere. They keep their last value when a balloon disappears, because
 * nothing in this function clears them.
 */
@Composable
private fun BibleScrollSurfaceOverlays(
    contentOriginXPx: Int,
    density: Density,
    contentWidthPx: Int,
    scrollController: BibleScrollController,
    scrollViewportHeightPx: Int,
    remarkEditor: BibleRemarkEditorState?,
    footnoteViewer: BibleFootnoteViewerState?,
    moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps?,
    snapshot: BibleScrollLinesSnapshot,
    studyContentScalePercentage: Int,
    studyContentScalePreviewPercentage: Int?,
    pinchChangesContentScale: Boolean,
    onStudyContentScalePreviewChanged: (Int?) -> Unit,
    onStudyContentScaleCommitted: (Int) -> Unit,
    showRemarkTimestamps: Boolean,
    remarkEditingStartMode: BibleRemarkEditingStartMode,
    capitalizeSentences: Boolean,
    recognizeModuleAbbreviationsInReferences: Boolean,
    autoHyperlinkBibleReferencesAsYouType: Boolean,
    moduleLanguage: String?,
    moduleAbbreviation: String,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    onEvent: (BibleWindowUiEvent) -> Unit,
    showControlButtonsUnderBalloon: Boolean,
    edgeToEdgeHost: Boolean,
    remarkBalloonBodyBoundsDelegate: MutableState<Rect?>,
    savedContentScalePercentage: Int,
    previewContentScalePercentage: Int?,
    onWorkspaceContentScalePreviewChanged: (Int?) -> Unit,
    onWorkspaceContentScaleCommitted: (Int) -> Unit,
    moduleHtmlFontsBaseUrl: String?,
    onFootnoteViewerDismissedWithoutBack: () -> Unit,
    replacedBalloonBackEnabled: Boolean,
    onReplacedBalloonBack: () -> Unit,
    wordActivationMode: ModuleHtmlWordActivationMode,
    onWordActivated: (String) -> Unit,
    footnoteBalloonBodyBoundsDelegate: MutableState<Rect?>,
    balloonOutsideTapTarget: BalloonOutsideTapTarget?,
) {
    Box(
        // Keep the overlay horizontally aligned with the content origin.
        modifier = Modifier
            .offset { startPaddingOffset(contentOriginXPx) }
            .width(
                with(density) {
                    // width takes Dp, so the pixel width is converted with the same density that
                    // lays out the content, which keeps the overlay exactly as wide as the column.
                    // For example, 1080 px at density 2.75 gives about 392.7 dp, which lays out
                    // back to 1080 px.
                    contentWidthPx.toDp()
                },
            )
            .fillMaxHeight(),
    ) {
        // Prefer the scroller's visible viewport height; fall back to the measured viewport height
        // when it is not positive.
        val balloonViewportHeightPx = scrollController.visibleViewportHeightPx
            .takeIf { it > 0 }
            ?: scrollViewportHeightPx
        // The remark editor always uses the study content scale and its callbacks. The content's
        // right edge (contentWidthPx) is passed as the fallback tail x, in content coordinates.
        remarkEditor?.let { current ->
            BibleRemarkBalloonOverlay(
                remarkEditor = current,
                snapshot = snapshot,
                controller = scrollController,
                contentWidthPx = contentWidthPx,
                viewportHeightPx = balloonViewportHeightPx,
                fallbackTailXInContentPx = contentWidthPx,
                studyContentScalePercentage = studyContentScalePercentage,
                studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
                pinchChangesContentScale = pinchChangesContentScale,
                onStudyContentScalePreviewChanged = onStudyContentScalePreviewChanged,
                onStudyContentScaleCommitted = onStudyContentScaleCommitted,
                showRemarkTimestamps = showRemarkTimestamps,
                remarkEditingStartMode = remarkEditingStartMode,
                capitalizeSentences = capitalizeSentences,
                recognizeModuleAbbreviationsInReferences =
                    recognizeModuleAbbreviationsInReferences,
                autoHyperlinkBibleReferencesAsYouType =
                    autoHyperlinkBibleReferencesAsYouType,
                moduleLanguage = moduleLanguage,
                moduleAbbreviation = moduleAbbreviation,
                recognizeBibleReferences = recognizeBibleReferences,
                onBodyBoundsChanged = {
                    // Shift the overlay-local bounds by the content origin.
                    remarkBalloonBodyBoundsDelegate.value = it.translate(contentOriginXPx.toFloat(), 0f)
                },
                onEvent = onEvent,
                showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
                edgeToEdgeHost = edgeToEdgeHost,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The footnote viewer can show either Bible text or study material. The scale it displays
        // and the scale a pinch changes must be the same setting, so every scale value and
        // callback below is chosen by the same isBibleText flag.
        footnoteViewer?.let { current ->
            val bibleText = current.isBibleText
            // For example, with isBibleText true and saved 120 / preview 135, the balloon shows
            // 135 while pinching and commits through the workspace callback. With isBibleText
            // false, the same pinch reads and writes the study percentages instead.
            val contentScalePercentage =
                if (bibleText) savedContentScalePercentage else studyContentScalePercentage
            val contentScalePreviewPercentage =
                if (bibleText) previewContentScalePercentage else studyContentScalePreviewPercentage
            val onScalePreviewChanged =
                if (bibleText) {
                    onWorkspaceContentScalePreviewChanged
                } else {
                    onStudyContentScalePreviewChanged
                }
            val onScaleCommitted =
                if (bibleText) {
                    onWorkspaceContentScaleCommitted
                } else {
                    onStudyContentScaleCommitted
                }
            // The parameters named study… receive the values chosen above, which means they carry
            // workspace values when the footnote shows Bible text. Reference taps and context-menu
            // requests are turned into BibleWindowUiEvent values here, with the reference's book,
            // chapter, verse and short label unpacked into the event. On dismiss, the dismiss
            // event is sent first, and only then is the caller's without-back callback run.
            BibleFootnoteBalloonOverlay(
                viewer = current,
                snapshot = snapshot,
                controller = scrollController,
                contentWidthPx = contentWidthPx,
                viewportHeightPx = balloonViewportHeightPx,
                fallbackTailXInContentPx = contentWidthPx,
                contentScalePercentage = contentScalePercentage,
                studyContentScalePreviewPercentage = contentScalePreviewPercentage,
                pinchChangesContentScale = pinchChangesContentScale,
                onStudyContentScalePreviewChanged = onScalePreviewChanged,
                onStudyContentScaleCommitted = onScaleCommitted,
                fontsDirectoryUrl = moduleHtmlFontsBaseUrl,
                onBodyBoundsChanged = {
                    // Shift the overlay-local bounds by the content origin.
                    footnoteBalloonBodyBoundsDelegate.value = it.translate(contentOriginXPx.toFloat(), 0f)
                },
                onBibleReferenceActivated = {
                    onEvent(BibleWindowUiEvent.FootnoteViewerBibleReferenceActivated(it))
                },
                onBibleReferenceContextMenuRequested = { targetId, reference ->
                    onEvent(
                        BibleWindowUiEvent.FootnoteViewerBibleReferenceContextMenuRequested(
                            bookNumber = reference.bookNumber,
                            chapter = reference.chapter,
                            verse = reference.verse,
                            displayLabel = reference.shortReference,
                            targetId = targetId,
                        ),
                    )
                },
                onStrongReferenceActivated = {
                    onEvent(BibleWindowUiEvent.FootnoteViewerStrongReferenceActivated(it))
                },
                onDismiss = {
                    onEvent(BibleWindowUiEvent.FootnoteViewerDismissRequested)
                    onFootnoteViewerDismissedWithoutBack()
                },
                replacedBalloonBackEnabled = replacedBalloonBackEnabled,
                onReplacedBalloonBack = onReplacedBalloonBack,
                showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
                edgeToEdgeHost = edgeToEdgeHost,
                wordActivationMode = wordActivationMode,
                onWordActivated = onWordActivated,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The article balloon reports no body bounds. Unlike the other two overlays, it receives
        // the shared outside-tap target through LocalBalloonOutsideTapTarget, so only composables
        // under this provider see that value. A null target is provided as-is.
        moduleHtmlArticleBalloon?.let { balloon ->
            // Supply the shared outside-tap target to the article balloon.
            CompositionLocalProvider(LocalBalloonOutsideTapTarget provides balloonOutsideTapTarget) {
                // The article layer is given no fallback tail x and no scale settings. It uses the
                // same viewport height as the other balloons, so all three are placed against one
                // visible height.
                ModuleHtmlArticleBalloonLayer(
                    props = balloon,
                    controller = scrollController,
                    snapshot = snapshot,
                    contentWidthPx = contentWidthPx,
                    viewportHeightPx = balloonViewportHeightPx,
                    onEvent = onEvent,
                    replacedBalloonBackEnabled = replacedBalloonBackEnabled,
                    onReplacedBalloonBack = onReplacedBalloonBack,
                )
            }
        }
    }
}
