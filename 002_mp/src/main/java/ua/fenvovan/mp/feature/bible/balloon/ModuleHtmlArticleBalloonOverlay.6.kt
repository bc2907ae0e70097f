package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntRect
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

/**
 * Composable overlay for a module HTML article balloon anchored to a Bible word. It takes all of
 * its state as parameters and reports every change through callbacks, so the caller owns the
 * scale, favorite, dismiss and navigation state. The suppressions silence the static-analysis
 * rules for long parameter lists and long methods, since this signature alone exceeds the
 * parameter limit.
 */
@Suppress("LongParameterList", "LongMethod")
@Composable
fun ModuleHtmlArticleBalloonOverlay(
    documentHtml: String?,
    isLoading: Boolean,
    htmlBaseUrl: String?,
    scrollController: BibleScrollController,
    snapshot: BibleScrollLinesSnapshot?,
    anchorWordKey: BibleWordKey,
    anchorScrollWordLocation: BibleScrollWordLocation?,
    htmlWordAnchor: ModuleHtmlWordActivation?,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    contentWidthPx: Int,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    pinchChangesContentScale: Boolean,
    onContentScalePreviewChanged: (Int?) -> Unit,
    onContentScaleCommitted: (Int) -> Unit,
    sourceModuleAbbreviation: String,
    htmlStyle: String,
    highlightPlainTextRange: IntRange,
    onDismiss: () -> Unit,
    onSystemBack: () -> Unit,
    isStackTop: Boolean,
    onHyperlinkClick: (String) -> Unit,
    onHyperlinkAnchor: (String) -> Unit,
    wordActivationMode: ModuleHtmlWordActivationMode,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit,
    modifier: Modifier,
    onBoundsInParentChanged: (IntRect?) -> Unit,
    showActionButtons: Boolean,
    showControlButtonsUnderBalloon: Boolean,
    backEnabled: Boolean,
    onBack: () -> Unit,
    onSearchInModules: (GetBibleTextCopySearchUseCase.GetBibleTextDataForSearch) -> Unit,
    onSwitchToWindow: (() -> Unit)?,
    searchInModulesIcon: ImageVector,
    onSwitchFace: (() -> Unit)?,
    strongLexiconMode: Boolean,
    onDictionaryTopicLookup: (() -> Unit)?,
    dictionaryTopicLookupIcon: ImageVector,
    favoriteEnabled: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onOpenFavorites: () -> Unit,
    favoriteContentDescription: String?,
    edgeToEdgeHost: Boolean,
    emptyPlaceholderText: String,
    avoidRects: List<Rect>,
    onArticlePointerDown: () -> Unit,
    frameSpaceOverlay: @Composable BoxScope.() -> Unit,
) { }
