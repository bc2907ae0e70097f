package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.feature.bible.rendering.BibleRemarkAnchorGeometry
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindAction
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

@Composable
fun ModuleHtmlArticleBalloonOverlay(
    documentHtml: String,
    isLoading: Boolean = false,
    htmlBaseUrl: String?,
    scrollController: BibleScrollController,
    snapshot: BibleScrollLinesSnapshot,
    anchorWordKey: BibleWordKey?,
    anchorScrollWordLocation: BibleScrollWordLocation?,
    htmlWordAnchor: ModuleHtmlWordActivation? = null,
    /** Host viewport width, used for balloon placement. */
    viewportWidthPx: Int,
    /** Host viewport height; also caps the balloon content height. */
    viewportHeightPx: Int,
    /** Balloon content width; caps the balloon's content width. */
    contentWidthPx: Int,
    contentScalePercentage: Int = 100,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: ((Int) -> Unit)? = {},
    onContentScaleCommitted: ((Int) -> Unit)? = {},
    sourceModuleAbbreviation: String? = null,
    htmlStyle: String = "",
    highlightPlainTextRange: IntRange? = null,
    onDismiss: () -> Unit,
    /** Invoked on system Back while this overlay is the top of the stack. Defaults to [onDismiss]. */
    onSystemBack: (() -> Unit)? = onDismiss,
    /** Whether this overlay is the topmost stacked surface. Only the top layer handles system Back and
     * outside taps. */
    isStackTop: Boolean = true,
    onHyperlinkClick: (String) -> Unit,
    onHyperlinkAnchor: ((ModuleHtmlWordActivation) -> Unit)? = {},
    /** How words in the article are activated. */
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)? = {},
    modifier: Modifier = Modifier,
    /** Reports the balloon's bounds inside its host. */
    onBoundsInParentChanged: ((Rect) -> Unit)? = {},
    /** Shows the balloon's action buttons. */
    showActionButtons: Boolean = false,
    /** When true together with [showActionButtons], the action buttons are placed under the balloon. */
    showControlButtonsUnderBalloon: Boolean = false,
    backEnabled: Boolean = false,
    onBack: (() -> Unit)? = {},
    onSearchInModules: ((String) -> Unit)? = {},
    onSwitchToWindow: () -> Unit = {},
    searchInModulesIcon: ImageVector = FenvoVanIcons.search,
    onSwitchFace: (() -> Unit)? = null,
    strongLexiconMode: Boolean = false,
    onDictionaryTopicLookup: (() -> Unit)? = null,
    dictionaryTopicLookupIcon: ImageVector = FenvoVanIcons.menuDictionarySearch,
    favoriteEnabled: Boolean = false,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    onOpenFavorites: (() -> Unit)? = null,
    favoriteContentDescription: String = "",
    edgeToEdgeHost: Boolean = false,
    /** Placeholder text for an empty article. */
    emptyPlaceholderText: String = "",
    /** Host-space rects the balloon should avoid covering. */
    avoidRects: List<Rect> = emptyList(),
    /** Called when a pointer goes down on the article surface. */
    onArticlePointerDown: ((Offset) -> Unit)? = null,
    /** Optional content drawn in the balloon's frame space. */
    frameSpaceOverlay: (@Composable (BalloonFrameSpace) -> Unit)? = null,
) {
    // Read through the State holder so the back handler and outside-tap registration always call
    // the newest callback, even though they are not re-registered when the callback changes.
    val latestOnDismiss = rememberUpdatedState(onDismiss)
    val latestOnSystemBack = rememberUpdatedState(onSystemBack)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Captured on each layout pass so the anchor lambdas below can map positions into host space
    // at call time.
    val hostCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val articleCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val expandedToHost = remember { mutableStateOf(false) }
    val findOpen = remember { mutableStateOf(false) }
    val findQuery = remember { mutableStateOf("") }
    // Bumped for every issued find so that repeating the same action and query still counts as a
    // new request.
    val findRequestId = remember { mutableLongStateOf(0L) }
    val findRequest = remember { mutableStateOf(ModuleHtmlFindRequest()) }
    val findMatchCount = remember { mutableStateOf(0) }
    // -1 means there is no active match.
    val findActiveMatchIndex = remember { mutableStateOf(-1) }
    // Size and dragged position of the find-in-page panel.
    val findPanelSize = remember { mutableStateOf(IntSize.Zero) }
    val findPanelDraggedPositionPx = remember { mutableStateOf<Offset?>(null) }
    // Pending debounced find request for the find-in-page query.
    val findQueryDebounceJob = remember { mutableStateOf<Job?>(null) }
    val balloonBounds = remember { mutableStateOf(Rect.Zero) }
    val actionsMenuExpanded = remember { mutableStateOf(false) }
    val latestOnArticlePointerDown = rememberUpdatedState(onArticlePointerDown)
    // Size caps for the balloon content, at least 1 px.
    val maxContentWidthPx = contentWidthPx.coerceAtLeast(1)
    val maxContentHeightPx = viewportHeightPx.coerceAtLeast(1)

    // Recomputed only when the anchor inputs or the line snapshot change, so a new snapshot after
    // scrolling or relayout moves the anchor.
    val anchorGeometry: BibleRemarkAnchorGeometry? = remember(
        anchorWordKey,
        anchorScrollWordLocation,
        snapshot,
        htmlWordAnchor,
    ) {
        // An HTML word anchor takes precedence, and scroll-line geometry is then not used at all.
        if (htmlWordAnchor != null) null
        else snapshot.scrollWordAnchorGeometry(anchorWordKey, anchorScrollWordLocation)
    }

    // When the document changes while find is open, clear the old matches and, after a short delay,
    // run the current query again on the new document.
    LaunchedEffect(documentHtml) {
        // A blank document leaves the find state as it is instead of clearing the matches and
        // searching empty content.
        if (documentHtml.isBlank()) return@LaunchedEffect
        // If find is closed, a new document leaves the query and matches alone.
        if (findOpen.value) {
            issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.CLEAR, "")
            if (findQuery.value.isNotBlank()) {
                // Lets the CLEAR request be handled before the FIND replaces it. A newer document
                // cancels this effect, which drops the pending FIND.
                delay(16L)
                issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.FIND, findQuery.value)
            }
        }
    }

    // System Back is handled only while this overlay is the top of the stack.
    OverlayBackHandler(isStackTop = isStackTop) {
        onOverlaySystemBack(
            latestOnSystemBack,
            actionsMenuExpanded,
            findOpen,
            findQuery,
            findRequestId,
            findRequest
        )
    }

    // Only the topmost overlay registers with the outside-tap target, so outside taps dismiss it.
    val outsideTapTarget = LocalBalloonOutsideTapTarget.current
    // When this overlay stops being the top, the effect leaves composition and its dispose step
    // removes the registration.
    if (isStackTop && outsideTapTarget != null) {
        DisposableEffect(outsideTapTarget) {
            registerOutsideTapDismiss(outsideTapTarget, latestOnDismiss, actionsMenuExpanded, this)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                onHostPositioned(hostCoordinates, coordinates)
            },
    ) {
        // An HTML anchor height is rounded and kept at least 1 px, e.g. 17.6 becomes 18 and 0.3
        // becomes 1. Otherwise the scroll line height is used, and 0 when there is no anchor at
        // all.
        val anchorHeightProvider: () -> Int = {
            htmlWordAnchor?.let { anchor ->
                anchor.height.roundToInt().coerceAtLeast(1)
            } ?: anchorGeometry?.lineHeightPx ?: 0
        }
        // Expanding to the host swaps the compact placement for one that fills the host.
        val mode = if (expandedToHost.value) {
            BalloonPlacementMode.HOST_FILL
        } else {
            BalloonPlacementMode.COMPACT
        }
        // The actions are drawn under the balloon only when both flags are set. Otherwise no
        // actions slot is passed here.
        val actionsContent: (@Composable () -> Unit)? =
            if (showActionButtons && showControlButtonsUnderBalloon) {
                {
                    ArticleBalloonActions(
                        backEnabled,
                        onBack,
                        onSearchInModules,
                        onSwitchToWindow,
                        searchInModulesIcon,
                        onSwitchFace,
                        strongLexiconMode,
                        onDictionaryTopicLookup,
                        dictionaryTopicLookupIcon,
                        favoriteEnabled,
                        isFavorite,
                        onToggleFavorite,
                        onOpenFavorites,
                        favoriteContentDescription,
                        findOpen,
                        findQuery,
                        findRequestId,
                        findRequest,
                        expandedToHost
                    )
                }
            } else {
                null
            }
        // The anchor values are given as lambdas so the balloon reads the current host coordinates
        // and scroll geometry each time it places itself, not values from the last composition.
        Balloon(
            getTargetFocusRect = { anchorFocusRect(htmlWordAnchor, anchorGeometry, viewportWidthPx, hostCoordinates) },
            getTargetMarkerX = { anchorMarkerX(htmlWordAnchor, anchorGeometry, hostCoordinates, scrollController) },
            getTargetHeightPx = anchorHeightProvider,
            anchorGeometry = anchorGeometry,
            markerGeometryController = scrollController,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            maxContentWidthPx = maxContentWidthPx,
            maxContentHeightPx = maxContentHeightPx,
            placementModeResolver = mode,
            isStackTop = null,
            isEdgeToEdgeHost = edgeToEdgeHost,
            avoidRects = avoidRects,
            alignMarkerToTargetCenterX = htmlWordAnchor != null,
            onBoundsInParentChanged = {
                onBalloonBoundsChanged(onBoundsInParentChanged, balloonBounds, it)
            },
            modifier = Modifier.fillMaxSize(),
            actionsContent = actionsContent,
            onStagedPointerEvent = {
                ArticleBalloonFindOverlay(
                    isStackTop,
                    outsideTapTarget,
                    density,
                    showActionButtons,
                    contentWidthPx,
                    viewportHeightPx,
                    scope,
                    onSearchInModules,
                    searchInModulesIcon,
                    balloonBounds,
                    findOpen,
                    findPanelSize,
                    findPanelDraggedPositionPx,
                    findQuery,
                    findQueryDebounceJob,
                    findRequestId,
                    findRequest,
                    findMatchCount,
                    findActiveMatchIndex
                )
            },
            overlayContent = frameSpaceOverlay,
        ) {
            // The article shares the find, expansion and menu state objects with the actions and
            // find panel, so a change made in one of them is seen by the others.
            ArticleBalloonContent(
                latestOnArticlePointerDown,
                pinchChangesContentScale,
                contentScalePercentage,
                contentScalePreviewPercentage,
                onContentScalePreviewChanged,
                onContentScaleCommitted,
                articleCoordinates,
                hostCoordinates,
                isLoading,
                documentHtml,
                htmlBaseUrl,
                onHyperlinkClick,
                sourceModuleAbbreviation,
                htmlStyle,
                highlightPlainTextRange,
                wordActivationMode,
                onWordActivated,
                onHyperlinkAnchor,
                emptyPlaceholderText,
                showActionButtons,
                showControlButtonsUnderBalloon,
                backEnabled,
                onBack,
                onSearchInModules,
                onSwitchToWindow,
                searchInModulesIcon,
                onSwitchFace,
                strongLexiconMode,
                onDictionaryTopicLookup,
                dictionaryTopicLookupIcon,
                favoriteEnabled,
                isFavorite,
                onToggleFavorite,
                onOpenFavorites,
                favoriteContentDescription,
                findRequest,
                findActiveMatchIndex,
                findMatchCount,
                findOpen,
                findQuery,
                findRequestId,
                expandedToHost,
                actionsMenuExpanded
            )
        }
    }
}

private const val BalloonFindPanelGapPx = 8f
