/*
 * Builds the Compose UI for a module HTML article balloon and its in-text find feature. Find state
 * lives in remembered MutableState holders: the open flag, the query, a request id that only ever
 * grows, the current ModuleHtmlFindRequest, the match count and the active index. Helper functions
 * change these holders. The HTML content composables read the current request during composition
 * and write match results back into the same holders. Every find action raises the request id
 * before it publishes a request, so a repeated identical action still looks new. The overlay
 * places a draggable find panel near the balloon, keeps it inside the viewport, and debounces
 * typed queries by 300 ms through a cancellable coroutine job.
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

// Versions of ModuleHtmlArticleBalloonOverlay.kt members that lost to the first overload: an
// Android WebView based body (android.webkit.WebView, android.content.Context), a second and an
// empty third ModuleHtmlArticleBalloonOverlay overload and their helpers, written against names
// declared nowhere. Kept out of the build.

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
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    findRuntime: MutableState<ModuleHtmlFindRuntime?>,
    findMatchCount: MutableState<Int>,
    findActiveMatchIndex: MutableState<Int>,
    onModuleHtmlWordActivation: ((ModuleHtmlWordActivation) -> Unit)?,
    htmlWordAnchor: ModuleHtmlWordActivation?,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    onHtmlMetricsChanged: (ModuleHtmlContentMetrics) -> Unit,
    onHtmlWebViewCreated: (WebView) -> Unit,
) {
    // The toolbar is composed only while findOpen is true, and it is emitted before the article
    // sections. A text change stores the new query first and then issues SET_TEXT with that same
    // value. Next and previous reuse the stored query, so they search for what is already in the
    // field.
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
    // The sections receive findRequest.value, so each request published by issueFind recomposes
    // them with it. They report back through onFindRuntimeReady and onFindMatchesChanged, which
    // store the runtime, the total and the active index in the shared holders. Taps are ignored
    // here and internal reference navigation is suppressed. The word anchor bounds from
    // htmlWordAnchor are passed together with the host coordinates.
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
 * Raises the id by one and then builds the request with the raised id, so the id in the request is
 * always the new one. Match case and whole word are both off. For example, two NEXT presses on the
 * same query produce requests with ids 4 and 5, which the content side can tell apart even though
 * everything else is equal.
 */
private fun issueFind(
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    action: ModuleHtmlFindAction,
    query: String?,
) {
    findRequestId.longValue += 1L
    findRequest.value = createFindRequest(
        requestId = findRequestId.longValue,
        action = action,
        query = query,
        matchCaseDefault = false,
        wholeWordDefault = false,
    )
}

/**
 * Marks find as open and at once issues SET_TEXT with the stored query. A query that was kept from
 * before is therefore searched again right away, and an empty query sends empty text.
 */
private fun openFindInText(
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
) {
    findOpen.value = true
    issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.SET_TEXT, findQuery.value)
}

/**
 * Resets find in a fixed order. First it sends a CLEAR request so the content drops its highlight.
 * Then it empties the query and cancels and drops any pending debounce job, so a delayed request
 * cannot fire after closing. Last, it closes the panel and sets the count to 0 and the active
 * index to -1.
 */
private fun closeFindInText(
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findQueryDebounceJob: MutableState<Job?>,
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
    findMatchCount: MutableState<Int>,
    findActiveMatchIndex: MutableState<Int>,
) {
    findRuntimeClearSelection(findRequestId, findRequest)
    findQuery.value = ""
    findQueryDebounceJob.value?.cancel()
    findQueryDebounceJob.value = null
    findOpen.value = false
    findMatchCount.value = 0
    findActiveMatchIndex.value = -1
}

// Clears the current find highlight by issuing a CLEAR request.
private fun findRuntimeClearSelection(
    findRequestId: MutableLongState,
    findRequest: MutableState<ModuleHtmlFindRequest?>,
) {
    // The CLEAR goes through issueFind, so it takes a new id like any other action. The query
    // holder handed over is a new one, and the request text is empty.
    issueFind(
        findQuery = mutableStateOf(""),
        findRequestId = findRequestId,
        findRequest = findRequest,
        action = ModuleHtmlFindAction.CLEAR,
        query = "",
    )
}

/**
 * Overlay layer for one balloon in a stack. When this balloon is not on top and an outside-tap
 * target exists, it covers the balloon's bounds with a tap catcher. When find is open and action
 * buttons are shown, it hosts the draggable FindInBibleBookPanel. All find and placement state is
 * remembered here, so it lasts across recompositions but starts over when the overlay leaves
 * composition.
 */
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

    val findRequestId = remember {
        mutableLongStateOf(0L)
    }
    val findRequest = remember { mutableStateOf(null as ModuleHtmlFindRequest?) }
    val findQueryDebounceJob = remember { mutableStateOf(null as Job?) }
    // The count and active index start as null rather than 0, and each edit of the query sets them
    // back to null. The panel is therefore given null until a result is written.
    val findMatchCount = remember { mutableStateOf(null as Int?) }
    val findActiveMatchIndex = remember { mutableStateOf(null as Int?) }
    val articleCoordinates = remember { mutableStateOf(null as LayoutCoordinates?) }
    // The bounds start as Rect.Zero. The tap catcher below is placed only once the width is
    // positive, so a zero rect places nothing.
    val balloonBounds = remember { mutableStateOf(Rect.Zero) }
    val actionsMenuExpanded = remember { mutableStateOf(false) }
    // Seeded with the panel's declared width and estimated height, turned into pixels with the
    // current density, and later replaced by the size measured in onSizeChanged. The remember has
    // no key, so a later density change does not recompute this seed.
    val findPanelSize = remember {
        val sizeInitial = with(density) {
            IntSize(
                width = findInBibleBookPanelWidth().roundToPx(),
                height = findInBibleBookPanelEstimatedHeight().roundToPx()
            )
        }
        mutableStateOf(sizeInitial)
    }

    // Null means the user has not dragged the panel, and the computed default position is used.
    // Once set, it overrides the default on every recomposition until the overlay leaves
    // composition.
    val findPanelDraggedPositionPx = remember { mutableStateOf(null as androidx.compose.ui.geometry.Offset?) }

    // Publishes a new find request; the id grows so that repeated identical requests are still seen as new.
    fun issueFind(action: ModuleHtmlFindAction, query: String = findQuery.value) {
        // Inside this composable, this local function hides the top-level issueFind, which has a
        // different signature. Calls below with one or two arguments resolve here and build the
        // request directly, with no match case or whole word settings.
        findRequestId.longValue = findRequestId.longValue + 1
        findRequest.value = ModuleHtmlFindRequest(
            action = action,
            query = query,
            requestId = findRequestId.longValue
        )
    }

    // The catcher is needed only under a balloon that is not on top. It is keyed on
    // outsideTapTarget, so the gesture detector restarts when the target object changes.
    if (!stack.isStackTop && outsideTapTarget != null) {
        val balloonRect = balloonBounds.value
        if (balloonRect.width > 0f) {
            // The offset lambda reads balloonBounds during placement, while the size uses the rect
            // read during composition. zIndex 1 puts the catcher above siblings without a z index
            // and below the find panel at 2.
            Box(modifier = Modifier
                .offset { IntOffset(balloonBounds.value.left.roundToInt(), balloonBounds.value.top.roundToInt()) }
                .size(
                    width = with(density) { balloonRect.width.toDp() },
                    height = with(density) { balloonRect.height.toDp() }
                )
                .zIndex(1f)
                .pointerInput(outsideTapTarget) {
                    detectTapGestures {
                        // A tap anywhere on the covered area goes to handleTapInNeutral, and
                        // detectTapGestures consumes the tap, so the balloon content under the
                        // catcher does not act on it.
                        outsideTapTarget.handleTapInNeutral()
                    }
                }
            )
        }
    }

    val balloonFindOpen = findOpen.value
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
        // The default top-left comes from the balloon rect, the panel size, the content width and
        // the viewport height. It is recomputed on every composition, so it follows the balloon
        // until the user drags the panel.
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

        // The measured size is written back into findPanelSize and feeds the next placement.
        // zIndex 2 keeps the panel above the tap catcher. Submitting cancels any pending debounce
        // and issues UPDATE at once with the submitted text. Closing cancels the debounce, hides
        // the panel and issues CLEAR with empty text.
        FindInBibleBookPanel(
            state = FindInBibleBookState(
                isActive = true,
                searchQuery = findQuery.value
            ),
            modifier = Modifier
                .offset {
                    // The x and y used here are the values fixed in this composition, either from
                    // the dragged position or from the default.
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
                        // Each drag delta is added to the dragged position, or to the default
                        // position on the first move, and the result becomes the new dragged
                        // position.
                        findPanelDraggedPositionPx.value!!.x
                    } else {
                        defaultTopLeft.x.toFloat()
                    }
                val currentY: Float =
                    if (findPanelDraggedPositionPx.value != null) {
                        findPanelDraggedPositionPx.value!!.y
                    } else {
                        // The new position is clamped with coerceAtMost before coerceAtLeast. With
                        // a viewport of 800 and a panel height of 200, maxTop is 600, so y = 650
                        // becomes 600 and y = -20 becomes 0. With a content width of 1000 and a
                        // panel width of 360, maxLeft is 640. If the panel is larger than the
                        // area, the maximum is negative and the final coerceAtLeast leaves 0.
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
                    // Each keystroke cancels the previous job before it launches a new one. Only
                    // an edit followed by 300 ms with no further edit reaches this point: typing
                    // three letters 100 ms apart yields one UPDATE carrying the last text. The job
                    // runs in the caller's scope, not in one tied to this composable.
                    kotlinx.coroutines.delay(300)
                    val index: Int = 1
                    findRequestId.longValue = findRequestId.longValue + index
                    // The delayed request carries the text captured by this lambda, which is the
                    // latest edit because earlier jobs were cancelled. The id is raised by one
                    // first, just as issueFind does.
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
 * Content area of the article balloon: a full-width Box that records its own coordinates, sends
 * pointer events through ArticleBalloonPointerHandler and applies pinch scaling. Inside it are the
 * HTML document, an optional empty placeholder and the action buttons. Search-in-modules sends the
 * trimmed query only while find is open, otherwise an empty string. Maximize and restore simply
 * set expandedToHost to true or false.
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
    // The handler is rebuilt only when a different State object is passed in. It receives the
    // State itself rather than its value, so it can read the newest value when an event arrives.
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
        // Reports pending equal to isLoading to BalloonContentReadiness on every composition of
        // this content.
        BalloonContentReadiness.ReportPending(pending = isLoading)
        // The request is read once and passed on as a plain value. The report callback gets the
        // active index first and the count second, the opposite order from onFindMatchesChanged in
        // BalloonBody, and it writes both into the shared holders.
        val currentFindRequest = findRequest.value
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
        // The placeholder appears only when the HTML is empty or whitespace and there is
        // placeholder text to show. It comes after the document in the same Box, so it is drawn
        // over it, 8 dp from the top.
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

