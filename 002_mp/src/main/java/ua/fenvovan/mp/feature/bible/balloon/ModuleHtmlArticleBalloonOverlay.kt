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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntOffset
import android.webkit.WebView
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.feature.bible.window.FindInBibleBookPanel
import ua.fenvovan.mp.feature.bible.window.FindInBibleBookState
import ua.fenvovan.mp.feature.bible.window.findInBibleBookPanelEstimatedHeight
import ua.fenvovan.mp.feature.bible.window.findInBibleBookPanelWidth
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.balloon_search_in_modules_cd
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.gesture.contentScalePinchGestures
import ua.fenvovan.mp.common.ui.gesture.workspaceContentScalePreviewLayer
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlDocumentContent
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.unit.IntRect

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

fun balloonFindPanelTopLeft(
    balloonBounds: Rect,
    panelWidthPx: Float,
    panelHeightPx: Float,
    contentWidthPx: Int,
    viewportHeightPx: Int,
): IntOffset {
    // Clamped at zero so the coerceIn calls below never get a max under their min, which would
    // throw; e.g. a 400px panel in 300px content gives maxX 0 and x 0.
    val maxX = (contentWidthPx - panelWidthPx).coerceAtLeast(0f)
    val maxY = (viewportHeightPx - panelHeightPx).coerceAtLeast(0f)
    if (balloonBounds == Rect.Zero) {
        // No balloon bounds: centre horizontally, place near the top of the viewport.
        val x = ((maxX) / 2f).roundToInt()
        // E.g. a 1000px viewport gives y 150, capped at maxY.
        val y = (viewportHeightPx * 0.15f).roundToInt().coerceIn(0, maxY.roundToInt())
        return IntOffset(x, y)
    }
    // Align the panel's right edge with the balloon's right edge, kept within the content width;
    // prefer placing it above the balloon, then below, otherwise clamp it into the viewport.
    val preferredX = (balloonBounds.right - panelWidthPx).coerceIn(0f, maxX)
    val aboveY = balloonBounds.top - panelHeightPx - 8f
    val belowY = balloonBounds.bottom + 8f
    // With 8px gaps, e.g. balloon top 100 and panel height 60 give aboveY 32; if neither side
    // fits, the above position is clamped into the viewport.
    val preferredY = when {
        aboveY >= 0f -> aboveY
        belowY <= maxY -> belowY
        else -> aboveY.coerceIn(0f, maxY)
    }
    return IntOffset(preferredX.roundToInt(), preferredY.roundToInt())
}

private fun articleAnchorCenterXInViewport(
    geometry: BibleRemarkAnchorGeometry?,
    viewportWidthPx: Int,
): Float = geometry?.tipInContentSpace?.x ?: (viewportWidthPx / 2f)

private fun htmlWordAnchorLocal(anchor: ModuleHtmlWordActivation?, host: LayoutCoordinates?): Offset? {
    // A missing or detached host, or no activation, yields no anchor instead of a conversion.
    if (anchor == null || host == null || !host.isAttached) return null
    // Use the activation's window-space left x and its current top y, then convert into host-local
    // coordinates for layout placement.
    return host.windowToLocal(Offset(anchor.left, anchor.currentTop()))
}

// Bumps the request id so every find command is emitted as a distinct request.
internal fun issueFind(
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    action: ModuleHtmlFindAction,
    query: String = findQuery.value,
) {
    // Incremented before the request is built, so repeating the same query and action still yields
    // a new request id.
    findRequestId.longValue += 1
    findRequest.value = ModuleHtmlFindRequest(query = query, requestId = findRequestId.longValue, action = action)
}

private fun openFindInText(
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
) {
    findOpen.value = true
    // A blank query only opens the panel and emits no request.
    if (findQuery.value.isNotBlank()) {
        issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.FIND, query = findQuery.value)
    }
}

private fun handleSystemBack(
    latestOnSystemBack: State<() -> Unit>,
    actionsMenuExpanded: MutableState<Boolean>,
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
) {
    // Each back press closes only the innermost layer: the menu first, then the find panel, and
    // only then the caller's handler.
    when {
        actionsMenuExpanded.value -> actionsMenuExpanded.value = false
        findOpen.value -> {
            // Back closes the find panel and clears the in-page highlights; the balloon stays open.
            findOpen.value = false
            issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.CLEAR, query = "")
        }
        else -> latestOnSystemBack.value()
    }
}

private fun handleOutsideTapDismiss(
    latestOnDismiss: State<() -> Unit>,
    actionsMenuExpanded: MutableState<Boolean>,
) {
    when {
        actionsMenuExpanded.value -> actionsMenuExpanded.value = false
        else -> latestOnDismiss.value()
    }
}

// Registers the outside-tap handler for the lifetime of the effect.
private fun DisposableEffectScope.registerOutsideTapDismiss(
    outsideTapTarget: BalloonOutsideTapTarget,
    latestOnDismiss: State<() -> Unit>,
    actionsMenuExpanded: MutableState<Boolean>,
): DisposableEffectResult {
    val onOutsideTap: () -> Unit = { handleOutsideTapDismiss(latestOnDismiss, actionsMenuExpanded) }
    outsideTapTarget.register(onOutsideTap)
    // The same lambda instance is unregistered, so disposal removes exactly the handler added
    // here.
    return onDispose { outsideTapTarget.unregister(onOutsideTap) }
}

@Composable
private fun BalloonBody(
    articles: List<BibleRemarkArticle>,
    chromeLayers: List<ModulePageChromeLayerUi>,
    moduleHtmlAssets: ModuleHtmlRequest?,
    renderedHtmlArticles: List<ModuleHtmlArticleUi>,
    mutedTextColor: Color,
    fontSizeScale: Float,
    debugModuleHtml: Boolean,
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<Any?>,
    findRuntime: MutableState<ModuleHtmlFindRuntime?>,
    findMatchCount: MutableState<Int>,
    findActiveMatchIndex: MutableState<Int>,
    onModuleHtmlWordActivation: ((ModuleHtmlWordActivation) -> Unit)?,
    htmlWordAnchor: ModuleHtmlWordActivation?,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    onHtmlMetricsChanged: (ModuleHtmlContentMetrics) -> Unit,
    onHtmlWebViewCreated: (WebView) -> Unit,
) {
    if (findOpen.value) {
        ModuleHtmlSearchToolbar(
            query = findQuery.value,
            onDone = { openFindInText(findOpen, findQuery, findRequestId, findRequest) },
            onFindTextChange = { value ->
                findQuery.value = value
                issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.SET_TEXT, value)
            },
            onFindNext = { issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.NEXT, findQuery.value) },
            onFindPrevious = { issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.PREV, findQuery.value) },
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
    // Total and active match positions reported by the sections are copied into the find state.
    ModuleHtmlArticleSections(
        articles = articles,
        chromeLayers = chromeLayers,
        htmlContent = moduleHtmlAssets,
        renderedHtmlArticles = renderedHtmlArticles,
        mutedTextColor = mutedTextColor,
        fontSizeScale = fontSizeScale,
        onHtmlTap = {},
        onModuleHtmlAction = null,
        suppressInternalReferenceNavigation = true,
        debugModuleHtml = debugModuleHtml,
        findRequest = findRequest.value,
        onFindRuntimeReady = { runtime -> findRuntime.value = runtime },
        onFindMatchesChanged = { total, active ->
            findMatchCount.value = total
            findActiveMatchIndex.value = active
        },
        onModuleHtmlWordActivation = onModuleHtmlWordActivation,
        htmlWordAnchorBounds = htmlWordAnchor?.boundsInRoot,
        htmlWordAnchorCoordinates = hostCoordinates.value,
        onHtmlMetricsChanged = onHtmlMetricsChanged,
        onHtmlWebViewCreated = onHtmlWebViewCreated,
    )
}

/**
 * Builds the next find request with match case and whole word both off.
 */
private fun issueFind(
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<Any?>,
    action: ModuleHtmlFindAction,
    query: String?,
) {
    // The id is bumped before the request is built, so every request is distinct even when action
    // and query repeat (two NEXT presses with query "a" carry ids 4 and 5), letting a repeat be
    // seen as a new request.
    findRequestId.longValue += 1L
    findRequest.value = createFindRequest(
        requestId = findRequestId.longValue,
        action = action,
        query = query,
        matchCaseDefault = false,
        wholeWordDefault = false,
    )
}

private fun openFindInText(
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<Any?>,
) {
    findOpen.value = true
    // Re-sends the current query as SET_TEXT under a new id, so the same text is searched again.
    issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.SET_TEXT, findQuery.value)
}

private fun closeFindInText(
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findQueryDebounceJob: MutableState<Job?>,
    findRequestId: MutableLongState,
    findRequest: MutableState<Any?>,
    findMatchCount: MutableState<Int>,
    findActiveMatchIndex: MutableState<Int>,
) {
    // The CLEAR goes out first, with its own new id, so the highlight is removed before the query
    // and counters are reset.
    findRuntimeClearSelection(findRequestId, findRequest)
    findQuery.value = ""
    // A pending debounce job is cancelled and dropped so it cannot run after find is closed.
    findQueryDebounceJob.value?.cancel()
    findQueryDebounceJob.value = null
    findOpen.value = false
    findMatchCount.value = 0
    // -1 marks that no match is active, matching a count of 0.
    findActiveMatchIndex.value = -1
}

// Clears the current find highlight by issuing a CLEAR request.
private fun findRuntimeClearSelection(
    findRequestId: MutableLongState,
    findRequest: MutableState<Any?>,
) {
    // issueFind never reads findQuery, so a throwaway state is enough here.
    issueFind(
        findQuery = mutableStateOf(""),
        findRequestId = findRequestId,
        findRequest = findRequest,
        action = ModuleHtmlFindAction.CLEAR,
        query = "",
    )
}

@Composable
fun ModuleHtmlArticleBalloonOverlay(
    stack: ModuleHtmlBalloonStack,
    outsideTapTarget: BalloonOutsideTapTarget?,
    currentArticlePTag: String?,
    innerArticleViewBackgroundColor: Int,
    frameHorizontalOffsetPx: Int,
    contentWidthPx: Int,
    viewportHeightPx: Int,
    scope: CoroutineScope,
    showActionButtons: Boolean,
    articleViewFactory: (Context) -> ModuleHtmlArticleView?,
    onDismiss: () -> Unit,
    keepCurrentModule: () -> Unit,
    applyFindInArticle: (ModuleHtmlFindAction, String?) -> String?,
    readSelectedText: () -> String?,
    translateSelectedText: (String) -> Unit,
    onSearchInModules: (String) -> Unit,
    modifier: Modifier = Modifier
    ) {
    val density = LocalDensity.current

    val searchInModulesIcon = FenvovanMaterialIcons.search()

    val findOpen = remember { mutableStateOf(false) }
    val findQuery = remember { mutableStateOf("") }

    // The counter starts at 0, so the first request carries id 1.
    val findRequestId = remember {
        mutableLongStateOf(0L)
    }
    val findRequest = remember { mutableStateOf(null as ModuleHtmlFindRequest?) }
    val findQueryDebounceJob = remember { mutableStateOf(null as Job?) }
    val findMatchCount = remember { mutableStateOf(null as Int?) }
    val findActiveMatchIndex = remember { mutableStateOf(null as Int?) }
    val articleCoordinates = remember { mutableStateOf(null as LayoutCoordinates?) }
    val balloonBounds = remember { mutableStateOf(Rect.Zero) }
    val actionsMenuExpanded = remember { mutableStateOf(false) }
    // The panel starts with the estimated size. onSizeChanged replaces it with the measured size
    // once the panel is laid out.
    val findPanelSize = remember {
        val sizeInitial = with(density) {
            IntSize(
                width = findInBibleBookPanelWidth().roundToPx(),
                height = findInBibleBookPanelEstimatedHeight().roundToPx()
            )
        }
        mutableStateOf(sizeInitial)
    }

    // Null means the panel sits at the computed default position. Once the user drags it, the
    // dragged position wins for as long as this composable is remembered.
    val findPanelDraggedPositionPx = remember { mutableStateOf(null as androidx.compose.ui.geometry.Offset?) }

    // Publishes a new find request; the id grows so that repeated identical requests are still seen as new.
    fun issueFind(action: ModuleHtmlFindAction, query: String = findQuery.value) {
        findRequestId.longValue = findRequestId.longValue + 1
        findRequest.value = ModuleHtmlFindRequest(
            action = action,
            query = query,
            requestId = findRequestId.longValue
        )
    }

    // Only a balloon that is not on top of the stack gets this overlay. It sits above the balloon
    // at zIndex 1 and routes taps on it to handleTapInNeutral, so the tap does not reach the
    // covered content.
    if (!stack.isStackTop && outsideTapTarget != null) {
        val balloonRect = balloonBounds.value
        // balloonBounds starts as Rect.Zero, so the overlay waits until the balloon has reported a
        // non-empty width.
        if (balloonRect.width > 0f) {
            Box(modifier = Modifier
                .offset { IntOffset(balloonBounds.value.left.roundToInt(), balloonBounds.value.top.roundToInt()) }
                .size(
                    width = with(density) { balloonRect.width.toDp() },
                    height = with(density) { balloonRect.height.toDp() }
                )
                .zIndex(1f)
                .pointerInput(outsideTapTarget) {
                    detectTapGestures {
                        outsideTapTarget.handleTapInNeutral()
                    }
                }
            )
        }
    }

    val balloonFindOpen = findOpen.value
    // The find panel shows only while find is open and action buttons are enabled.
    if (balloonFindOpen && showActionButtons) {
        val findPanelSizeValue = findPanelSize.value
        // Fall back to the estimated panel size until the panel has been measured.
        val usableSize = findPanelSizeValue.width > 0 && findPanelSizeValue.height > 0
        val panelSizeForPlacement: IntSize
        if (usableSize) {
            panelSizeForPlacement = findPanelSizeValue
        } else {
            panelSizeForPlacement = IntSize(
                width = with(density) { findInBibleBookPanelWidth().roundToPx() },
                height = with(density) { findInBibleBookPanelEstimatedHeight().roundToPx() }
            )
        }

        val rect = balloonBounds.value
        val defaultTopLeft = balloonFindPanelTopLeft(
            rect,
            panelSizeForPlacement.width,
            panelSizeForPlacement.height,
            contentWidthPx,
            viewportHeightPx
        )

        val dragged = findPanelDraggedPositionPx.value
        val topLeftX: Float
        val topLeftY: Float
        if (dragged != null) {
            topLeftX = dragged.x
            topLeftY = dragged.y
        } else {
            topLeftX = defaultTopLeft.x.toFloat()
            topLeftY = defaultTopLeft.y.toFloat()
        }

        FindInBibleBookPanel(
            state = FindInBibleBookState(
                isActive = true,
                searchQuery = findQuery.value
            ),
            modifier = Modifier
                .offset {
                    IntOffset(
                        x = topLeftX.roundToInt(),
                        y = topLeftY.roundToInt()
                    )
                }
                .onSizeChanged { findPanelSize.value = it }
                .zIndex(2f),
            onMove = { delta ->
                val currentX: Float =
                    if (findPanelDraggedPositionPx.value != null) {
                        // The first drag starts from the default placement. Later drags add to the
                        // stored position.
                        findPanelDraggedPositionPx.value!!.x
                    } else {
                        defaultTopLeft.x.toFloat()
                    }
                val currentY: Float =
                    if (findPanelDraggedPositionPx.value != null) {
                        findPanelDraggedPositionPx.value!!.y
                    } else {
                        defaultTopLeft.y.toFloat()
                    }
                val newX: Float = currentX + delta.x
                val newY: Float = currentY + delta.y
                val maxTop: Int = viewportHeightPx - panelSizeForPlacement.height
                val clampedY: Float = newY.coerceAtMost(maxTop.toFloat()).coerceAtLeast(0f)
                val maxLeft = contentWidthPx - panelSizeForPlacement.width
                val clampedX = newX.coerceAtMost(maxLeft.toFloat()).coerceAtLeast(0f)
                findPanelDraggedPositionPx.value = Offset(clampedX, clampedY)
            },
            onSearchQueryChange = { text ->
                findQuery.value = text
                findMatchCount.value = null
                findActiveMatchIndex.value = null
                // Debounce: only the last edit within the delay issues a find request.
                findQueryDebounceJob.value?.cancel()
                findQueryDebounceJob.value = scope.launch {
                    // The search waits 300 ms. An edit within that time cancels this job, so only
                    // the last text is searched.
                    kotlinx.coroutines.delay(300)
                    val index: Int = 1
                    // The id is raised by 1, the same as in issueFind, so every request id stays
                    // unique and increasing.
                    findRequestId.longValue = findRequestId.longValue + index
                    findRequest.value = ModuleHtmlFindRequest(
                        action = ModuleHtmlFindAction.UPDATE,
                        query = text,
                        requestId = findRequestId.longValue
                    )
                }
            },
            onSearchModeOptionSelect = {},
            onFindPrevious = { issueFind(ModuleHtmlFindAction.PREVIOUS) },
            onFindNext = { issueFind(ModuleHtmlFindAction.NEXT) },
            onSearchSubmitted = { updatedQuery ->
                findQuery.value = updatedQuery
                findQueryDebounceJob.value?.cancel()
                findQueryDebounceJob.value = null
                issueFind(ModuleHtmlFindAction.UPDATE, updatedQuery)
            },
            onClose = {
                findQueryDebounceJob.value?.cancel()
                findQueryDebounceJob.value = null
                findOpen.value = false
                issueFind(action = ModuleHtmlFindAction.CLEAR, query = "")
            },
            showSearchAllModulesToggle = false,
            matchCount = findMatchCount.value,
            activeMatchIndex1Based = findActiveMatchIndex.value,
            onSearchInModulesClick = {
                onSearchInModules(findQuery.value.trim())
            },
            searchInModulesIcon = searchInModulesIcon,
            searchInModulesContentDescription = stringResource(Res.string.balloon_search_in_modules_cd)
        )
    }
}

/**
 * Article area of the balloon. Every MutableState parameter is owned by the caller. This function
 * writes articleCoordinates, the find match index and count, expandedToHost and
 * actionsMenuExpanded.
 */
@Composable
private fun articleBalloonContent(
    latestOnArticlePointerDown: State<*>,
    pinchChangesContentScale: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    onContentScalePreviewChanged: ((Int?) -> Unit)?,
    onContentScaleCommitted: ((Int) -> Unit)?,
    articleCoordinates: MutableState<LayoutCoordinates?>,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    isLoading: Boolean,
    documentHtml: String,
    htmlBaseUrl: String?,
    onHyperlinkClick: ((String) -> Unit)?,
    sourceModuleAbbreviation: String?,
    htmlStyle: String,
    highlightPlainTextRange: IntRange?,
    wordActivationMode: ModuleHtmlWordActivationMode,
    onWordActivated: ((String) -> Unit)?,
    onHyperlinkAnchor: ((String) -> Unit)?,
    emptyPlaceholderText: String,
    showActionButtons: Boolean,
    showControlButtonsUnderBalloon: Boolean,
    backEnabled: Boolean,
    onBack: (() -> Unit)?,
    onSearchInModules: (String) -> Unit,
    onSwitchToWindow: (() -> Unit)?,
    searchInModulesIcon: ImageVector,
    onSwitchFace: (() -> Unit)?,
    strongLexiconMode: Boolean,
    onDictionaryTopicLookup: (() -> Unit)?,
    dictionaryTopicLookupIcon: ImageVector,
    favoriteEnabled: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: (() -> Unit)?,
    onOpenFavorites: (() -> Unit)?,
    favoriteContentDescription: String?,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    findActiveMatchIndex: MutableState<Int>,
    findMatchCount: MutableState<Int>,
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    expandedToHost: MutableState<Boolean>,
    actionsMenuExpanded: MutableState<Boolean>,
) {
    // Remembered so each recomposition reuses one handler for the pointerInput keyed on Unit; a
    // new handler is built only when a different State object is passed. It takes the coordinate
    // holders rather than their values, so it sees the latest coordinates written by
    // onGloballyPositioned.
    val pointerHandler: PointerInputEventHandler = remember(latestOnArticlePointerDown) {
        ArticleBalloonPointerHandler(latestOnArticlePointerDown, hostCoordinates, articleCoordinates)
    }
    // The pinch gesture layer wraps the whole content area, outside the
    // scale preview layer applied to the document below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates ->
                articleCoordinates.value = coordinates
            }
            .pointerInput(Unit, pointerHandler)
            .contentScalePinchGestures(
                enabled = pinchChangesContentScale,
                savedPercentage = contentScalePercentage,
                previewPercentage = contentScalePreviewPercentage,
                onPreviewPercentageChanged = onContentScalePreviewChanged,
                onPercentageCommitted = onContentScaleCommitted,
            ),
    ) {
        // Reports the content as pending for as long as isLoading is true.
        BalloonContentReadiness.ReportPending(pending = isLoading)
        // Reading findRequest here recomposes this block when the request changes, so the document
        // gets the new request.
        val currentFindRequest = findRequest.value
        // The find callback always writes the active index and the match count together, so the
        // two values stay consistent.
        ModuleHtmlDocumentContent(
            documentHtml = documentHtml,
            baseUrl = htmlBaseUrl,
            onHyperlinkClick = onHyperlinkClick,
            findRequest = currentFindRequest,
            onFindMatchesReported = { activeMatchIndex, matchCount ->
                findActiveMatchIndex.value = activeMatchIndex
                findMatchCount.value = matchCount
            },
            defaultModuleAbbreviation = sourceModuleAbbreviation,
            htmlStyle = htmlStyle,
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds()
                .nonFocusable()
                .workspaceContentScalePreviewLayer(
                    committedPercentage = contentScalePercentage,
                    previewPercentage = contentScalePreviewPercentage,
                ),
            highlightPlainTextRange = highlightPlainTextRange,
            wordActivationMode = wordActivationMode,
            onWordActivated = onWordActivated,
            onHyperlinkAnchorRelocated = onHyperlinkAnchor,
        )
        // The placeholder shows only when the HTML is empty or whitespace and there is placeholder
        // text. The Box stacks it over the document.
        if (documentHtml.isBlank() && emptyPlaceholderText.isNotBlank()) {
            Text(
                text = emptyPlaceholderText,
                color = interfaceStyleColors().ancillaryText,
                fontStyle = FontStyle.Italic,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            )
        }
        // Action buttons in the bottom-trailing corner over the content,
        // unless they are shown under the balloon.
        if (showActionButtons && !showControlButtonsUnderBalloon) {
            // The positive x and y offsets of BalloonContentPadding push the buttons out into the
            // content padding, toward the bottom-end corner.
            ModuleHtmlArticleBalloonActionsOverflow(
                backEnabled = backEnabled,
                onBack = onBack,
                onFindInText = {
                    openFindInText(
                        findOpen = findOpen,
                        findQuery = findQuery,
                        findRequestId = findRequestId,
                        findRequest = findRequest,
                    )
                },
                onSearchInModules = {
                    val query = if (findOpen.value) findQuery.value.trim() else ""
                    onSearchInModules(query)
                },
                onSwitchToWindow = onSwitchToWindow,
                searchInModulesIcon = searchInModulesIcon,
                onSwitchFace = onSwitchFace,
                strongLexiconMode = strongLexiconMode,
                onDictionaryTopicLookup = onDictionaryTopicLookup,
                dictionaryTopicsIcon = dictionaryTopicLookupIcon,
                favoriteEnabled = favoriteEnabled,
                isFavorite = isFavorite,
                onToggleFavorite = onToggleFavorite,
                onOpenFavorites = onOpenFavorites,
                favoriteContentDescription = favoriteContentDescription,
                expanded = expandedToHost.value,
                onMaximize = { expandedToHost.value = true },
                onRestoreCompact = { expandedToHost.value = false },
                menuExpanded = actionsMenuExpanded.value,
                onMenuExpandedChange = { expand -> actionsMenuExpanded.value = expand },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = BalloonContentPadding, y = BalloonContentPadding),
            )
        }
    }
}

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
