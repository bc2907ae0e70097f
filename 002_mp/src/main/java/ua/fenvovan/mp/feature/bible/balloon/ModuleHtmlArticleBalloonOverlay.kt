/*
 * Shows a module HTML article in a balloon over a host area and anchors it to a word activated
 * inside another HTML article, or else to a word in the Bible scroll. Find-in-page, the action
 * buttons, expand-to-host and pinch scaling all run on remembered state owned by the top
 * composable. That state is passed as MutableState handles to the private helpers for the actions,
 * the find panel and the article body, and they write back into it. Every find command is a
 * ModuleHtmlFindRequest built by issueFind with a rising id, and the document content reports the
 * match index and count back into state that the panel shows. System Back and outside taps pass
 * through handlers that first collapse the actions menu, then, for Back only, the find panel, and
 * only after that dismiss the balloon.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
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
import androidx.compose.ui.unit.Density

/**
 * Places the balloon from one of two anchors: when htmlWordAnchor is set it wins and the
 * Bible-scroll anchor geometry is not computed; otherwise anchorWordKey and
 * anchorScrollWordLocation are resolved against snapshot. The overlay always fills its host, and
 * the balloon positions itself inside it, avoiding avoidRects. The content is capped to
 * contentWidthPx by viewportHeightPx, unless it is expanded to fill the host.
 */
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
    // Held through rememberUpdatedState because the outside-tap registration is keyed only on the
    // target, so it would otherwise keep calling a stale onDismiss after recomposition.
    val latestOnDismiss = rememberUpdatedState(onDismiss)
    // A null onSystemBack falls back to onDismiss here, so Back reaches some handler even when the
    // caller passes null explicitly.
    val latestOnSystemBack = rememberUpdatedState(onSystemBack ?: onDismiss)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Updated on every global positioning of the host box; htmlWordAnchorLocal uses it to turn the
    // activation's window coordinates into host-local ones.
    val hostCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Refreshed from the article box's own global positioning.
    val articleCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // True switches the balloon to HOST_FILL and makes the article box and the HTML content fill
    // their space; the actions' expand and normalize buttons toggle it.
    val expandedToHost = remember { mutableStateOf(false) }
    // Whether the find panel is open; it is read by the document-change effect, the Back handler,
    // the panel and the actions.
    val findOpen = remember { mutableStateOf(false) }
    // The query text is kept across Back so that reopening find can run it again; only the panel's
    // close button empties it.
    val findQuery = remember { mutableStateOf("") }
    // A counter that only grows, used by issueFind to stamp each request.
    val findRequestId = remember { mutableLongStateOf(0L) }
    // Starts as a default request rather than null, and the article body also substitutes a
    // default whenever the value is null.
    val findRequest = remember { mutableStateOf<ModuleHtmlFindRequest?>(ModuleHtmlFindRequest()) }
    val findMatchCount = remember { mutableStateOf(0) }
    // -1 means there is no active match; the panel's close action and Back with the panel open
    // reset it to this, together with a count of 0.
    val findActiveMatchIndex = remember { mutableStateOf(-1) }
    // Size and dragged position of the find-in-page panel.
    val findPanelSize = remember { mutableStateOf(IntSize.Zero) }
    // Null means the panel follows the balloon through balloonFindPanelTopLeft; after the first
    // drag it holds an absolute host position and no longer tracks balloon moves.
    val findPanelDraggedPositionPx = remember { mutableStateOf<Offset?>(null) }
    // Pending debounced find request for the find-in-page query.
    val findQueryDebounceJob = remember { mutableStateOf<Job?>(null) }
    // Stays Rect.Zero until the balloon first reports its bounds, and balloonFindPanelTopLeft
    // treats Zero as having no balloon to place beside.
    val balloonBounds = remember { mutableStateOf(Rect.Zero) }
    // Back and outside taps both close this menu first and do nothing else on that event.
    val actionsMenuExpanded = remember { mutableStateOf(false) }
    val latestOnArticlePointerDown = rememberUpdatedState(onArticlePointerDown)
    // Size caps for the balloon content, at least 1 px.
    val maxContentWidthPx = contentWidthPx.coerceAtLeast(1)
    val maxContentHeightPx = viewportHeightPx.coerceAtLeast(1)

    // Recomputed only when the anchor inputs or the snapshot change; scroll movement is applied
    // later through scrollController.drawOffsetPx inside the anchor lambdas.
    val anchorGeometry: BibleRemarkAnchorGeometry? = remember(
        anchorWordKey,
        anchorScrollWordLocation,
        snapshot,
        htmlWordAnchor,
    ) {
        // An HTML word anchor carries its own window coordinates, so no scroll-line geometry is
        // needed and the provider lambdas fall back to it only when it is null.
        if (htmlWordAnchor != null) null
        else snapshot.scrollWordAnchorGeometry(anchorWordKey, anchorScrollWordLocation)
    }

    // When the document changes while find is open, clear the old matches and, after a short delay,
    // run the current query again on the new document.
    LaunchedEffect(documentHtml) {
        // With a blank document there is nothing to search, so the find state waits for the next
        // document; a new key cancels any pending delay of the previous run.
        if (documentHtml.isBlank()) return@LaunchedEffect
        if (findOpen.value) {
            // The CLEAR is sent with an empty query so the old document's highlights go before the
            // new search.
            issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.CLEAR, "")
            if (findQuery.value.isNotBlank()) {
                // Both writes target the single findRequest state, so without a pause they would
                // land in the same frame and readers would see only the FIND, never the CLEAR.
                delay(16L)
                issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.FIND, findQuery.value)
            }
        }
    }

    // Registered only while this overlay is the stack top, so a covered balloon never consumes
    // Back.
    OverlayBackHandler(enabled = isStackTop) {
        // These resets run only when Back will close the panel, not when it only closes the
        // actions menu; the query text is kept, unlike on the panel's close button.
        if (!actionsMenuExpanded.value && findOpen.value) {
            // Cancelling the pending debounce stops a delayed FIND from bringing highlights back
            // after the CLEAR that handleSystemBack sends.
            findQueryDebounceJob.value?.cancel()
            findQueryDebounceJob.value = null
            findMatchCount.value = 0
            findActiveMatchIndex.value = -1
        }
        // Runs after the resets above, and picks exactly one step: close the menu, else close
        // find, else call the latest system-Back callback.
        handleSystemBack(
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
    // When isStackTop turns false the DisposableEffect leaves composition and its onDispose
    // unregisters the handler, so only the top balloon reacts to outside taps.
    if (isStackTop && outsideTapTarget != null) {
        DisposableEffect(outsideTapTarget) {
            // Keyed on the target alone; callback changes reach the handler through
            // latestOnDismiss instead of re-registering.
            registerOutsideTapDismiss(outsideTapTarget, latestOnDismiss, actionsMenuExpanded)
        }
    }

    // The host box fills the overlay so its coordinates can serve as the space that anchor
    // positions are converted into.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                hostCoordinates.value = coordinates
            },
    ) {
        // The height comes from the HTML anchor, rounded and at least 1 px, else from the scroll
        // geometry's line height, else 0. For example an anchor height of 17.6 gives 18, and 0.3
        // rounds to 0 and is raised to 1.
        val anchorHeightProvider: () -> Int = {
            htmlWordAnchor?.let { anchor ->
                anchor.height.roundToInt().coerceAtLeast(1)
            } ?: anchorGeometry?.lineHeightPx ?: 0
        }
        // Only expandedToHost decides the placement mode; nothing else in this file changes it.
        val mode = if (expandedToHost.value) {
            BalloonPlacementMode.HOST_FILL
        } else {
            BalloonPlacementMode.COMPACT
        }
        // The actions go under the balloon only when both flags are true; with showActionButtons
        // alone, ArticleBalloonContent draws them inside the article instead.
        val actionsContent: (@Composable () -> Unit)? =
            if (showActionButtons && showControlButtonsUnderBalloon) {
                {
                    // Receives the shared find and expand state handles, so a button press changes
                    // the same state the panel and body read.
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
                // Null tells Balloon that there is no button row under it.
                null
            }
        // The anchor arguments are lambdas so Balloon reads the current host coordinates and
        // scroll offset each time it uses them. For the HTML anchor the centre x is the local left
        // plus half the width, so a left of 100 with a width of 40 gives 120; the non-null
        // assertion runs only after htmlWordAnchorLocal returned non-null, which needs a non-null
        // anchor. Otherwise x is the geometry tip, then the viewport centre. The top y is the
        // local HTML anchor top, or the geometry line top minus the scroll draw offset.
        Balloon(
            anchorCenterXViewport = {
                htmlWordAnchorLocal(htmlWordAnchor, hostCoordinates.value)
                    ?.let { local -> local.x + htmlWordAnchor!!.width / 2f }
                    ?: articleAnchorCenterXInViewport(anchorGeometry, viewportWidthPx)
            },
            anchorLineTopViewportY = {
                htmlWordAnchorLocal(htmlWordAnchor, hostCoordinates.value)?.y
                    ?: anchorGeometry?.let { it.lineTopInContentSpace - scrollController.drawOffsetPx }
            },
            anchorLineHeightPx = anchorHeightProvider,
            anchorGeometry = anchorGeometry,
            scrollController = scrollController,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            maxContentWidthPx = maxContentWidthPx,
            maxContentHeightPx = maxContentHeightPx,
            placementMode = mode,
            edgeToEdgeHost = edgeToEdgeHost,
            avoidRects = avoidRects,
            onBoundsInParentChanged = {
                balloonBounds.value = it
                onBoundsInParentChanged?.invoke(it)
            },
            modifier = Modifier.fillMaxSize(),
            buttons = actionsContent,
            hostSpaceOverlay = {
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
            frameSpaceOverlay = if (frameSpaceOverlay != null) { { frameSpaceOverlay(this) } } else null,
        ) {
            // The body receives the same state handles as the other helpers; it writes the match
            // results and article coordinates and reads the find request and expand flag.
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

/**
 * The gap in px between the balloon edge and the find panel, used both above and below.
 */
private const val BalloonFindPanelGapPx = 8f

/**
 * Computes the find panel's default top-left in host pixels. Before the panel is measured its size
 * is zero, so the first result is computed for a zero-size panel and is corrected once
 * onSizeChanged reports the real size.
 */
fun balloonFindPanelTopLeft(
    balloonBounds: Rect,
    panelWidthPx: Float,
    panelHeightPx: Float,
    contentWidthPx: Int,
    viewportHeightPx: Int,
): IntOffset {
    // The largest x and y that keep the whole panel inside the content width and viewport height,
    // never below 0.
    val maxX = (contentWidthPx - panelWidthPx).coerceAtLeast(0f)
    val maxY = (viewportHeightPx - panelHeightPx).coerceAtLeast(0f)
    // With no balloon bounds, a viewport 800 px high gives y = 120, and a content width of 1000
    // with a 400 px panel gives x = (1000 − 400) / 2 = 300.
    if (balloonBounds == Rect.Zero) {
        // No balloon bounds: centre horizontally, place near the top of the viewport.
        val x = ((maxX) / 2f).roundToInt()
        // Clamped to maxY in case the panel is taller than 85% of the viewport.
        val y = (viewportHeightPx * 0.15f).roundToInt().coerceIn(0, maxY.roundToInt())
        return IntOffset(x, y)
    }
    // Align the panel's right edge with the balloon's right edge, kept within the content width;
    // prefer placing it above the balloon, then below, otherwise clamp it into the viewport.
    val preferredX = (balloonBounds.right - panelWidthPx).coerceIn(0f, maxX)
    // Top 300 gives 300 − 120 − 8 = 172, which is not negative, so the panel goes above.
    val aboveY = balloonBounds.top - panelHeightPx - BalloonFindPanelGapPx
    // With a top of 50, above would be −78, so below is tried: a bottom of 500 gives 508, which is
    // kept when maxY is 680 for an 800 px viewport.
    val belowY = balloonBounds.bottom + BalloonFindPanelGapPx
    // When neither side fits, the above position is clamped into [0, maxY], so the panel may
    // overlap the balloon.
    val preferredY = when {
        aboveY >= 0f -> aboveY
        belowY <= maxY -> belowY
        else -> aboveY.coerceIn(0f, maxY)
    }
    // Fractional pixel positions are rounded to the nearest integer for IntOffset.
    return IntOffset(preferredX.roundToInt(), preferredY.roundToInt())
}

/**
 * Used only when there is no HTML anchor; without geometry the balloon centres on the viewport,
 * for example at 540 for a width of 1080.
 */
private fun articleAnchorCenterXInViewport(
    geometry: BibleRemarkAnchorGeometry?,
    viewportWidthPx: Int,
): Float = geometry?.tipInContentSpace?.x ?: (viewportWidthPx / 2f)

/**
 * Returns null, so the callers fall back to the scroll geometry, when there is no activation, no
 * host coordinates yet, or the host is detached.
 */
private fun htmlWordAnchorLocal(anchor: ModuleHtmlWordActivation?, host: LayoutCoordinates?): Offset? {
    // windowToLocal on detached coordinates cannot give a valid position, so the isAttached check
    // comes before the conversion.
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
    // Bumped before building the request so two equal commands in a row, such as two NEXT presses,
    // carry different ids (for example 5 and then 6) and stay distinct.
    findRequestId.longValue += 1
    // Replaces any earlier request that was not yet observed; only the latest value of this state
    // is seen.
    findRequest.value = ModuleHtmlFindRequest(query = query, requestId = findRequestId.longValue, action = action)
}

/**
 * Opening with a query left over from an earlier Back runs it again at once; a blank query only
 * shows the panel.
 */
private fun openFindInText(
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
) {
    findOpen.value = true
    if (findQuery.value.isNotBlank()) {
        issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.FIND, query = findQuery.value)
    }
}

/**
 * Back resolves exactly one layer per press: the actions menu, then the find panel, and only then
 * the caller's callback, which may be null and then does nothing.
 */
private fun handleSystemBack(
    latestOnSystemBack: State<(() -> Unit)?>,
    actionsMenuExpanded: MutableState<Boolean>,
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
) {
    when {
        // Closing the menu consumes this Back press, so an open find panel stays open until the
        // next press.
        actionsMenuExpanded.value -> actionsMenuExpanded.value = false
        findOpen.value -> {
            // Back closes the find panel and clears the in-page highlights; the balloon stays open.
            findOpen.value = false
            // The query text is not cleared here, so reopening find runs it again through
            // openFindInText.
            issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.CLEAR, query = "")
        }
        else -> latestOnSystemBack.value?.invoke()
    }
}

/**
 * Unlike Back, an outside tap has no find-panel step: with find open and the menu closed, it
 * dismisses the balloon.
 */
private fun handleOutsideTapDismiss(
    latestOnDismiss: State<() -> Unit>,
    actionsMenuExpanded: MutableState<Boolean>,
) {
    when {
        // Only the menu closes on this tap; the balloon stays.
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
    // Kept in a local so unregister receives the exact lambda instance that was registered.
    val onOutsideTap: () -> Unit = { handleOutsideTapDismiss(latestOnDismiss, actionsMenuExpanded) }
    // Only one registration exists per effect run; a new target disposes the old one before
    // registering again.
    outsideTapTarget.register(onOutsideTap)
    // Runs when the target changes, when isStackTop turns false, or when the overlay leaves
    // composition.
    return onDispose { outsideTapTarget.unregister(onOutsideTap) }
}

// The article's action buttons: back, find in text, search in modules, switch to the window, the
// other face, the topic lookup, the favorite and the expand-to-host toggle.
@Composable
private fun ArticleBalloonActions(
    backEnabled: Boolean,
    onBack: (() -> Unit)?,
    onSearchInModules: ((String) -> Unit)?,
    onSwitchToWindow: () -> Unit,
    searchInModulesIcon: ImageVector,
    onSwitchFace: (() -> Unit)?,
    strongLexiconMode: Boolean,
    onDictionaryTopicLookup: (() -> Unit)?,
    dictionaryTopicLookupIcon: ImageVector,
    favoriteEnabled: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: (() -> Unit)?,
    onOpenFavorites: (() -> Unit)?,
    favoriteContentDescription: String,
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    expandedToHost: MutableState<Boolean>,
) {
    // The search-in-modules button passes the current find query, which is empty until the user
    // types in the panel. The expand and normalize callbacks only flip expandedToHost, which
    // changes both the placement mode and the fill of the content.
    ModuleHtmlArticleBalloonButtons(
        backEnabled = backEnabled,
        onBack = { onBack?.invoke() },
        onFindInText = { openFindInText(findOpen, findQuery, findRequestId, findRequest) },
        onSearchInModules = { onSearchInModules?.invoke(findQuery.value) },
        onSwitchToWindow = onSwitchToWindow,
        searchInModulesIcon = searchInModulesIcon,
        onSwitchFace = onSwitchFace,
        strongLexiconMode = strongLexiconMode,
        onDictionaryTopicLookup = onDictionaryTopicLookup,
        dictionaryTopicLookupIcon = dictionaryTopicLookupIcon,
        favoriteEnabled = favoriteEnabled,
        isFavorite = isFavorite,
        onToggleFavorite = onToggleFavorite,
        onOpenFavorites = onOpenFavorites,
        favoriteContentDescription = favoriteContentDescription,
        expandedToHost = expandedToHost.value,
        onExpandToHost = { expandedToHost.value = true },
        onNormalizeFromHost = { expandedToHost.value = false },
    )
}

// The find-in-text panel of the top balloon, placed next to the balloon until the user drags it.
@Suppress("UNUSED_PARAMETER")
@Composable
private fun ArticleBalloonFindOverlay(
    isStackTop: Boolean,
    outsideTapTarget: BalloonOutsideTapTarget?,
    density: Density,
    showActionButtons: Boolean,
    contentWidthPx: Int,
    viewportHeightPx: Int,
    scope: CoroutineScope,
    onSearchInModules: ((String) -> Unit)?,
    searchInModulesIcon: ImageVector,
    balloonBounds: MutableState<Rect>,
    findOpen: MutableState<Boolean>,
    findPanelSize: MutableState<IntSize>,
    findPanelDraggedPositionPx: MutableState<Offset?>,
    findQuery: MutableState<String>,
    findQueryDebounceJob: MutableState<Job?>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    findMatchCount: MutableState<Int>,
    findActiveMatchIndex: MutableState<Int>,
) {
    // Covered balloons keep their find state but draw no panel; it comes back when they become the
    // stack top again.
    if (!findOpen.value || !isStackTop) return
    // Recomputed on each recomposition from the latest balloon bounds and measured panel size, so
    // the panel follows the balloon until it is dragged.
    val defaultPosition = balloonFindPanelTopLeft(
        balloonBounds = balloonBounds.value,
        panelWidthPx = findPanelSize.value.width.toFloat(),
        panelHeightPx = findPanelSize.value.height.toFloat(),
        contentWidthPx = contentWidthPx,
        viewportHeightPx = viewportHeightPx,
    )
    // The dragged position, rounded to whole pixels, overrides the default; there is no reset back
    // to following in this file.
    val position = findPanelDraggedPositionPx.value
        ?.let { IntOffset(it.x.roundToInt(), it.y.roundToInt()) }
        ?: defaultPosition
    // The first drag starts from the position on screen, so a panel at (500, 172) dragged by (10,
    // −5) moves to (510, 167), and later drags add to the stored value. The close action resets
    // everything, query included, while Back keeps the query. Match count and index come from the
    // document's results rather than from the panel itself.
    FindInBibleBookPanel(
        state = FindInBibleBookState(open = true, query = findQuery.value),
        modifier = Modifier
            .offset { position }
            .onSizeChanged { findPanelSize.value = it }
            .zIndex(6f),
        onDrag = { dragAmount ->
            findPanelDraggedPositionPx.value =
                (findPanelDraggedPositionPx.value ?: Offset(position.x.toFloat(), position.y.toFloat())) + dragAmount
        },
        onQueryChanged = { query ->
            findQuery.value = query
            // Only the query left after the pause is searched.
            findQueryDebounceJob.value?.cancel()
            findQueryDebounceJob.value = scope.launch {
                // The job runs in the composition's remembered scope and is stored so that the
                // next keystroke, Back, or the close button can cancel it before it sends a
                // request.
                debouncedFind(query, findQuery, findRequestId, findRequest, findMatchCount, findActiveMatchIndex)
            }
        },
        onOptionToggled = {},
        onPreviousMatch = { issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.PREVIOUS) },
        onNextMatch = { issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.NEXT) },
        onSearchSubmitted = { query -> issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.FIND, query) },
        onClose = {
            issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.CLEAR, "")
            findQueryDebounceJob.value?.cancel()
            findQueryDebounceJob.value = null
            findQuery.value = ""
            findOpen.value = false
            findMatchCount.value = 0
            findActiveMatchIndex.value = -1
        },
        showMatchOptions = false,
        matchCountOverride = findMatchCount.value,
        activeMatchIndexOverride = findActiveMatchIndex.value,
        onSearchInModules = onSearchInModules?.let { search -> { search(findQuery.value) } },
        searchInModulesIcon = searchInModulesIcon,
        searchInModulesContentDescription = stringResource(Res.string.balloon_search_in_modules_cd),
    )
}

// The article itself: the module HTML with find and word activation, a pinch that changes the
// study content scale, a loading or empty placeholder, and the action buttons inside the body
// when they are not placed under the balloon.
@Suppress("UNUSED_PARAMETER")
@Composable
private fun ArticleBalloonContent(
    latestOnArticlePointerDown: State<((Offset) -> Unit)?>,
    pinchChangesContentScale: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    onContentScalePreviewChanged: ((Int) -> Unit)?,
    onContentScaleCommitted: ((Int) -> Unit)?,
    articleCoordinates: MutableState<LayoutCoordinates?>,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    isLoading: Boolean,
    documentHtml: String,
    htmlBaseUrl: String?,
    onHyperlinkClick: (String) -> Unit,
    sourceModuleAbbreviation: String?,
    htmlStyle: String,
    highlightPlainTextRange: IntRange?,
    wordActivationMode: ModuleHtmlWordActivationMode?,
    onWordActivated: ((ModuleHtmlWordActivation) -> Unit)?,
    onHyperlinkAnchor: ((ModuleHtmlWordActivation) -> Unit)?,
    emptyPlaceholderText: String,
    showActionButtons: Boolean,
    showControlButtonsUnderBalloon: Boolean,
    backEnabled: Boolean,
    onBack: (() -> Unit)?,
    onSearchInModules: ((String) -> Unit)?,
    onSwitchToWindow: () -> Unit,
    searchInModulesIcon: ImageVector,
    onSwitchFace: (() -> Unit)?,
    strongLexiconMode: Boolean,
    onDictionaryTopicLookup: (() -> Unit)?,
    dictionaryTopicLookupIcon: ImageVector,
    favoriteEnabled: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: (() -> Unit)?,
    onOpenFavorites: (() -> Unit)?,
    favoriteContentDescription: String,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    findActiveMatchIndex: MutableState<Int>,
    findMatchCount: MutableState<Int>,
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    expandedToHost: MutableState<Boolean>,
    actionsMenuExpanded: MutableState<Boolean>,
) {
    // The article box fills its space only when expanded. It clips so the scale preview layer
    // cannot draw outside the balloon. The pinch modifier reports preview percentages while
    // pinching and commits the final one, and a null preview percentage is not forwarded.
    Box(
        modifier = Modifier
            .then(if (expandedToHost.value) Modifier.fillMaxSize() else Modifier)
            .clipToBounds()
            .onGloballyPositioned { articleCoordinates.value = it }
            .pointerInput(Unit) {
                // The pointer-input block is keyed on Unit and never restarts, so it reads the
                // caller's handler through the updated state; the offset passed is local to the
                // article box.
                detectTapGestures(onPress = { offset -> latestOnArticlePointerDown.value?.invoke(offset) })
            }
            .contentScalePinchGestures(
                enabled = pinchChangesContentScale,
                savedPercentage = contentScalePercentage,
                previewPercentage = contentScalePreviewPercentage,
                onPreviewPercentageChanged = { percentage -> percentage?.let { onContentScalePreviewChanged?.invoke(it) } },
                onPercentageCommitted = { percentage -> onContentScaleCommitted?.invoke(percentage) },
            )
            .workspaceContentScalePreviewLayer(contentScalePercentage, contentScalePreviewPercentage),
    ) {
        // The order matters: loading with a blank document shows nothing, a blank document that is
        // not loading shows the placeholder, and any non-blank document is rendered even while
        // loading.
        when {
            // No spinner or placeholder appears here while the first document loads.
            isLoading && documentHtml.isBlank() -> Unit
            // The placeholder shows even when emptyPlaceholderText is empty, as an empty padded
            // line.
            documentHtml.isBlank() -> Text(
                text = emptyPlaceholderText,
                color = interfaceStyleColors().ancillaryText,
                fontStyle = FontStyle.Italic,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
            )
            else -> ModuleHtmlDocumentContent(
                documentHtml = documentHtml,
                baseUrl = htmlBaseUrl,
                modifier = if (expandedToHost.value) Modifier.fillMaxSize() else Modifier,
                onHyperlinkClick = onHyperlinkClick,
                findRequest = findRequest.value ?: ModuleHtmlFindRequest(),
                onFindResult = { activeMatchIndex, matchCount ->
                    findActiveMatchIndex.value = activeMatchIndex
                    findMatchCount.value = matchCount
                },
                sourceModuleAbbreviation = sourceModuleAbbreviation,
                htmlStyle = htmlStyle,
                highlightPlainTextRange = highlightPlainTextRange,
                wordActivationMode = wordActivationMode ?: ModuleHtmlWordActivationMode.DOUBLE_TAP,
                onWordActivated = { activation -> onWordActivated?.invoke(activation) },
                onHyperlinkAnchor = { activation -> onHyperlinkAnchor?.invoke(activation) },
            )
        }
        // Inside the body the actions sit at the bottom end, when they are not under the balloon.
        if (showActionButtons && !showControlButtonsUnderBalloon) {
            // Aligned to the bottom end of the article box, drawn over the article content rather
            // than below it.
            Box(modifier = Modifier.align(Alignment.BottomEnd)) {
                // Uses the same wiring as the buttons under the balloon, so both layouts share one
                // find and expand state.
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
                    expandedToHost,
                )
            }
        }
    }
}
