/*
 * Shows dictionary article balloons in a full-screen overlay by reusing the module HTML article
 * balloon layer, with no commentary request and an empty scroll-lines snapshot. The caller's
 * content padding is applied to the box and also converted into balloon host margins, which reach
 * the layer through LocalBalloonHostMargins. The padded box size becomes the viewport in pixels.
 * The file also declares a composition local for reporting content padding, which defaults to a
 * no-op.
 */
package ua.fenvovan.mp.feature.dictionary

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.feature.bible.balloon.BalloonHostMargins
import ua.fenvovan.mp.feature.bible.balloon.LocalBalloonHostMargins
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.bible.window.BibleWindowHostActions
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonHostDependencies
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonLayer

/** Полноэкранный оверлей со стеком словарных балунов; при пустом списке запросов ничего не рисует. */
@Composable
fun AncillaryDictionaryBalloonStackOverlay(
    requests: List<DictionaryArticleBalloonRequest>,
    dependencies: ModuleHtmlArticleBalloonHostDependencies,
    actions: BibleWindowHostActions,
    studyContentScalePercentage: Int,
    studyContentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    showControlButtonsUnderBalloon: Boolean = false,
    dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    modifier: Modifier = Modifier,
) {
    // The return comes before remember, so while the list is empty no controller is kept. When
    // requests reappear, a new controller is created.
    if (requests.isEmpty()) {
        return
    }
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // These margins come from the same contentPadding that pads the box below, so the layer gets
    // the padding both as a smaller viewport and as host margins.
    val balloonMargins = BalloonHostMargins.of(contentPadding, density, layoutDirection)
    // Kept across recompositions so the layer receives the same controller instance each time.
    val balloonAnchorController = remember { BibleScrollController() }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .padding(contentPadding),
    ) {
        // maxWidth is measured inside the padding. At density 2, 180.4dp gives 360.8px, which
        // rounds to 361. A zero-width constraint still yields 1.
        val viewportWidthPx = with(density) { maxWidth.toPx().roundToInt().coerceAtLeast(1) }
        val viewportHeightPx = with(density) { maxHeight.toPx().roundToInt().coerceAtLeast(1) }
        CompositionLocalProvider(LocalBalloonHostMargins provides balloonMargins) {
            // A null commentaryRequest and commentaryOverDictionary = false leave only the
            // dictionary stack. contentWidthPx equals the viewport width because there is no
            // scrolled text here.
            ModuleHtmlArticleBalloonLayer(
                commentaryRequest = null,
                dictionaryRequests = requests,
                dependencies = dependencies,
                actions = actions,
                scrollController = balloonAnchorController,
                snapshot = BibleScrollLinesSnapshot.EMPTY,
                viewportWidthPx = viewportWidthPx,
                viewportHeightPx = viewportHeightPx,
                contentWidthPx = viewportWidthPx,
                dictionaryModuleQuickSelectionInput = dictionaryModuleQuickSelectionInput,
                studyContentScalePercentage = studyContentScalePercentage,
                studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
                pinchChangesContentScale = pinchChangesContentScale,
                edgeToEdgeHost = false,
                showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
                commentaryOverDictionary = false,
            )
        }
    }
}

/**
 * Static local whose default lambda ignores the padding, so code that reads it without a provider
 * reports nothing. Providing a new value recomposes the whole subtree under the provider.
 */
val LocalAncillaryBalloonContentPaddingReporter: ProvidableCompositionLocal<(PaddingValues) -> Unit> =
    staticCompositionLocalOf<(PaddingValues) -> Unit> { {} }
