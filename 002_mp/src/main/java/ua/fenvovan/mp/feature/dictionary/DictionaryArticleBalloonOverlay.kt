/*
 * Shows a dictionary or lexicon article in a balloon over the Bible text and keeps a back history
 * for navigation inside that balloon. DictionaryArticleBalloonOverlay loads the article HTML and
 * style through the loader whenever the request or display settings change, then passes them with
 * many callbacks to ModuleHtmlArticleBalloonOverlay. Hyperlinks go through
 * onHtmlHyperlinkActivated, which opens a stacked balloon, replaces the article in place after
 * pushing the old request onto the history, or hands the link to the Bible, commentary,
 * Strong-number or external handlers. A suppress flag, set just before a request change made from
 * inside the balloon, tells the effect keyed on the navigation identity to keep the history rather
 * than clear it. DictionaryModuleMenuLayer places a module quick-selection menu relative to the
 * balloon and its header button.
 */
package ua.fenvovan.mp.feature.dictionary

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicAbbreviationHeaderHtml
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDisplaySurface
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.bible.StrongNumberShowingSettings
import ua.fenvovan.mp.feature.bible.balloon.BalloonFrameSpace
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonOverlay
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.bible.window.LocalWindowModuleMenuAnchor
import ua.fenvovan.mp.feature.bible.window.rememberWindowModuleQuickSelectionWidths
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowLoader
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dictionary_no_strong_number
import ua.fenvovan.mp.shared.generated.resources.dictionary_no_topic
import ua.fenvovan.mp.shared.generated.resources.dictionary_window_topic_not_found
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.foundation.layout.fillMaxWidth
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionPanel
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionWidths
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.zIndex
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.feature.bible.window.WindowModuleMenuAnchor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation

// Handlers that the dictionary article balloon overlay passes to its host layout and balloon content.

@Composable
fun DictionaryArticleBalloonOverlay(
    request: DictionaryArticleBalloonRequest,
    loader: DictionaryWindowLoader,
    htmlBaseUrl: String?,
    scrollController: BibleScrollController,
    snapshot: BibleScrollLinesSnapshot,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    contentWidthPx: Int,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    onDismiss: () -> Unit,
    onSystemBack: () -> Unit = onDismiss,
    onBibleHyperlinkActivated: (BibleReference) -> Unit,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    onOpenCommentaryArticle: (String, BibleReference) -> Unit = { _, _ -> },
    onOpenDictionaryTopic: (String, ModuleHtmlWordActivation?) -> Unit = { _, _ -> },
    onRestoreDictionaryArticle: (DictionaryArticleBalloonRequest) -> Unit = {},
    onOpenStrongNumberUsage: (String) -> Unit = {},
    onDictionaryTopicLookup: (DictionaryArticleBalloonRequest) -> Unit = {},
    onSearchInModules: (DictionaryArticleBalloonRequest, String) -> Unit = { _, _ -> },
    onSwitchToWindow: (DictionaryArticleBalloonRequest) -> Unit = {},
    moduleQuickSelectionInput: WindowModuleQuickSelectionInput? = null,
    onDictionaryModuleSelected: (DictionaryWindowKind, String) -> Unit = { _, _ -> },
    onSetPreferredDictionary: (DictionaryWindowKind, String) -> Unit = { _, _ -> },
    onSwitchFace: (DictionaryArticleBalloonRequest) -> Unit = {},
    onDownloadMoreModules: () -> Unit = {},
    strongNumberShowingSettings: StrongNumberShowingSettings = StrongNumberShowingSettings.DEFAULT,
    favoriteEnabled: Boolean = false,
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    onOpenFavorites: () -> Unit = {},
    favoriteContentDescription: String = "",
    showControlButtonsUnderBalloon: Boolean = false,
    showModuleMarkColumn: Boolean = true,
    edgeToEdgeHost: Boolean = false,
    isStackTop: Boolean = true,
    avoidRects: List<Rect> = emptyList(),
    onBoundsInParentChanged: (Rect) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Appearance and night mode are read here and are also effect keys below, so a theme change
    // reloads the article with new styling.
    val appearance = LocalAppearanceStyle.current
    val nightModeEnabled = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Remembered without a key, so the history outlives request changes; only the
    // navigation-identity effect and the explicit clear calls empty it.
    val navigationHistory = remember { ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>() }
    // Mirrors navigationHistory.canGoBack as Compose state, because the history object itself does
    // not trigger recomposition; every push, pop and clear is followed by an update of this cell.
    val canGoBackState = remember { mutableStateOf(false) }
    // Set to true just before this overlay itself causes a request change (in-place link, back,
    // face switch), and consumed by the navigation-identity effect.
    val suppressNavigationReset = remember { mutableStateOf(false) }
    // These four cells are keyed on request, so a new request starts with empty content,
    // contentReady false (the loading state) and no failure flag until the load effect finishes.
    val htmlContent = remember(request) { mutableStateOf("") }
    val styleContent = remember(request) { mutableStateOf("") }
    val contentReady = remember(request) { mutableStateOf(false) }
    val loadFailed = remember(request) { mutableStateOf(false) }
    // Rect.Zero here means the balloon has not reported its bounds yet; DictionaryModuleMenuLayer
    // treats that value as unmeasured.
    val balloonBoundsInParent = remember { mutableStateOf(Rect.Zero) }
    // Holds the host Box coordinates so that pointer positions and window-space bounds can be
    // converted to and from the host's local space.
    val hostBoundsInParent = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Starts unspecified, so dictionaryHyperlinkAnchorInWindow returns null until a pointer
    // position has been reported.
    val lastTouchPosition = remember { mutableStateOf(Offset.Unspecified) }
    // Anchor of the most recent link activation; a new pointer position clears it, and a
    // dictionary link prefers it over a synthesized anchor.
    val pendingLinkAnchor = remember { mutableStateOf<ModuleHtmlWordActivation?>(null) }
    // Keyed on request, so the module menu closes and its "show all" expansion resets whenever a
    // different article is shown.
    val moduleSelectionExpanded = remember(request) { mutableStateOf(false) }
    val moduleSelectionDismissEnabled = remember(request) { mutableStateOf(false) }
    val showAllModules = remember(request) { mutableStateOf(false) }
    // Remembered with no key, so the anchor of the first request stays in force even after
    // in-place navigation replaces the request with one that has no anchor.
    val anchorWord = remember { request.anchorWordKey }
    val anchorWordLocation = remember { request.anchorScrollWordLocation }
    // Example: an abbreviation of "  " trims to blank, so a DICTIONARY request falls back to
    // currentDictionaryAbbreviation and a LEXICON request to currentLexiconAbbreviation.
    val currentAbbreviation = request.moduleAbbreviation.trim()
    val moduleAbbreviation = currentAbbreviation.ifBlank {
        when (request.moduleWindowKind) {
            DictionaryWindowKind.DICTIONARY -> request.currentDictionaryAbbreviation
            DictionaryWindowKind.LEXICON -> request.currentLexiconAbbreviation
        }
    }
    // A missing input becomes an empty list, so the menu and width calculation always get a value.
    val quickSelectionInput = moduleQuickSelectionInput ?: WindowModuleQuickSelectionInput(emptyList())
    // The window margin is converted from dp to pixels once per composition for the menu placement
    // math.
    val windowEdgeMarginPx = with(density) {
        windowMarginDp().toPx()
    }
    val noTopicSelected = request.topic.isBlank()
    val moduleNotFoundText = stringResource(Res.string.dictionary_window_topic_not_found)
    // Order matters: a morphology-only request shows the not-found text even when its topic is
    // blank. Only non-morphology requests get the no-topic messages. With a topic, the message is
    // empty unless loading failed.
    val loadingMessage = when {
        // Example: a LEXICON request that is not morphology-only, has a blank topic and has not
        // failed skips the first two branches and shows the no-Strong-number text.
        request.morphologyOnly -> moduleNotFoundText
        loadFailed.value -> moduleNotFoundText
        noTopicSelected && request.moduleWindowKind == DictionaryWindowKind.LEXICON ->
            stringResource(Res.string.dictionary_no_strong_number)
        noTopicSelected -> stringResource(Res.string.dictionary_no_topic)
        else -> ""
    }
    // Only a change of this identity, not every change of request, clears the history, so requests
    // that differ only in other fields keep it.
    val requestNavigationIdentity = request.articleNavigationIdentity()

    // A request change made from inside the balloon keeps the history; any other one starts it anew.
    LaunchedEffect(requestNavigationIdentity) {
        // The flag is consumed here: one in-balloon change keeps the history exactly once, and the
        // next outside change clears it again.
        if (suppressNavigationReset.value) {
            suppressNavigationReset.value = false
        } else {
            navigationHistory.clear()
            canGoBackState.value = false
        }
    }

    // Reruns on a new request and on any change of appearance, night mode, Strong-number settings
    // or scale; a rerun cancels the load still in flight for the previous keys.
    LaunchedEffect(
        request,
        appearance,
        nightModeEnabled,
        strongNumberShowingSettings,
        contentScalePercentage,
    ) {
        // A blank topic loads nothing; the loading message then comes from the no-topic branches
        // above.
        if (noTopicSelected) {
            htmlContent.value = ""
            styleContent.value = ""
        } else {
            // The true first argument and both current abbreviations feed the header that the
            // loader puts above the article; its module links are recognized later by
            // isCurrentDictionarySelectionHref and isPreferredDictionaryHref.
            val headerRequest = DictionaryTopicAbbreviationHeaderHtml.Request(
                true,
                request.currentDictionaryAbbreviation,
                request.currentLexiconAbbreviation,
            )
            // Cancellation is passed on. Any other load failure becomes empty HTML and style with
            // the not-found message; a null result becomes empty HTML and style.
            loadFailed.value = false
            // The loader gets the request's own moduleAbbreviation, not the fallback computed
            // above, together with the balloon display surface and the header request.
            val loadedDocument = runCatching {
                loader.load(
                    DictionaryWindowRequest(
                        request.moduleAbbreviation,
                        request.topic,
                        ModuleHtmlDisplaySurface.BALLOON,
                        headerRequest,
                        request.bibleModuleAbbreviation,
                        request.uiLanguageCode,
                        request.morphologyOnly,
                    ),
                    appearance,
                    nightModeEnabled,
                    contentScalePercentage,
                    strongNumberShowingSettings,
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Setting the flag switches loadingMessage to the not-found text on the next
                // composition.
                loadFailed.value = true
            }.getOrNull()
            // orEmpty turns a null result or failure into empty strings, never leaving the
            // previous article in place.
            htmlContent.value = loadedDocument?.documentHtml.orEmpty()
            styleContent.value = loadedDocument?.htmlStyle.orEmpty()
        }
        // Set on every path, including a blank topic and a failed load, so the balloon always
        // leaves its loading state once the effect finishes.
        contentReady.value = true
    }

    val uriHandler = LocalUriHandler.current
    val moduleMenuAnchor = LocalWindowModuleMenuAnchor.current
    // Widths depend on the module list, the "show all" state and the mark column, so the menu
    // resizes when the user expands to all downloaded modules.
    val quickSelectionWidths = rememberWindowModuleQuickSelectionWidths(
        quickSelectionInput,
        showAllModules.value,
        showModuleMarkColumn,
    )
    // Handed to the balloon, which calls it with its frame space; nothing is composed while the
    // menu is collapsed.
    val moduleMenuOverlay: @Composable (BalloonFrameSpace) -> Unit = { frameSpace ->
        if (moduleSelectionExpanded.value) {
            // State cells, not their values, are passed so the layer can collapse the menu and
            // read the latest host and balloon bounds itself.
            DictionaryModuleMenuLayer(
                balloonFrameSpace = frameSpace,
                moduleMenuAnchor = moduleMenuAnchor,
                contentWidthPx = contentWidthPx,
                viewportHeightPx = viewportHeightPx,
                density = density,
                windowMarginPx = windowEdgeMarginPx,
                moduleSelectionDismissEnabled = moduleSelectionDismissEnabled,
                hostCoordinates = hostBoundsInParent,
                balloonBounds = balloonBoundsInParent,
                widths = quickSelectionWidths,
                quickSelectionInput = quickSelectionInput,
                selectedAbbreviation = moduleAbbreviation,
                onDictionaryModuleSelected = onDictionaryModuleSelected,
                request = request,
                onDownloadMoreModules = onDownloadMoreModules,
                showAllDownloaded = showAllModules,
                showModuleMarkColumn = showModuleMarkColumn,
                moduleSelectionExpanded = moduleSelectionExpanded,
            )
        }
    }

    // The host Box reports its coordinates on every placement, so later conversions use the
    // current layout.
    Box(
        modifier = modifier.onGloballyPositioned { coordinates ->
            hostBoundsInParent.value = coordinates
        },
    ) {
        // The lexicon flag and the two menu icons are passed positionally further down.
        val isLexiconWindow = request.moduleWindowKind == DictionaryWindowKind.LEXICON
        val searchMenuIcon = FenvoVanIcons.menuDictionaryArticleSearch
        val switchMenuIcon = FenvoVanIcons.menuDictionarySearch
        ModuleHtmlArticleBalloonOverlay(
            htmlContent.value,
            !contentReady.value,
            htmlBaseUrl,
            scrollController,
            snapshot,
            anchorWord,
            anchorWordLocation,
            request.htmlWordAnchor,
            viewportWidthPx,
            viewportHeightPx,
            contentWidthPx,
            contentScalePercentage,
            contentScalePreviewPercentage,
            pinchChangesContentScale,
            onContentScalePreviewChanged,
            onContentScaleCommitted,
            moduleAbbreviation,
            styleContent.value,
            null,
            {
                // Closing the balloon also closes the module menu and discards the back history,
                // so a later balloon starts fresh.
                moduleSelectionExpanded.value = false
                navigationHistory.clear()
                canGoBackState.value = false
                onDismiss()
            },
            {
                // System back follows the same cleanup as dismiss but calls onSystemBack, which
                // defaults to onDismiss.
                moduleSelectionExpanded.value = false
                navigationHistory.clear()
                canGoBackState.value = false
                onSystemBack()
            },
            isStackTop,
            { href ->
                onHtmlHyperlinkActivated(
                    href = href,
                    scope = coroutineScope,
                    onSetPreferredDictionary = onSetPreferredDictionary,
                    request = request,
                    selectedAbbreviation = moduleAbbreviation,
                    showAllDownloaded = showAllModules,
                    moduleSelectionDismissEnabled = moduleSelectionDismissEnabled,
                    moduleSelectionExpanded = moduleSelectionExpanded,
                    history = navigationHistory,
                    onBibleHyperlinkActivated = onBibleHyperlinkActivated,
                    canGoBack = canGoBackState,
                    onOpenCommentaryArticle = onOpenCommentaryArticle,
                    anchorWordKey = anchorWord,
                    anchorScrollWordLocation = anchorWordLocation,
                    onOpenDictionaryTopic = onOpenDictionaryTopic,
                    tappedLinkAnchor = pendingLinkAnchor,
                    lastPointerInParent = lastTouchPosition,
                    hostCoordinates = hostBoundsInParent,
                    expectRequestChange = suppressNavigationReset,
                    onOpenStrongNumberUsage = onOpenStrongNumberUsage,
                    onOpenExternalUrl = uriHandler::openUri,
                )
            },
            { activation ->
                pendingLinkAnchor.value = activation
            },
            wordActivationMode,
            onWordActivated,
            Modifier,
            { bounds ->
                balloonBoundsInParent.value = bounds
                // The bounds are stored first for the menu layer and then forwarded to the caller.
                onBoundsInParentChanged(bounds)
            },
            !request.morphologyOnly,
            showControlButtonsUnderBalloon,
            canGoBackState.value,
            {
                // Popping with an empty history does nothing, and suppression is set only when a
                // request is actually restored, so an empty pop cannot leave a stale flag.
                navigationHistory.pop()?.let { previousRequest ->
                    suppressNavigationReset.value = true
                    onRestoreDictionaryArticle(previousRequest)
                }
                // Read after the pop, so backing out of the last stored article disables the back
                // button.
                canGoBackState.value = navigationHistory.canGoBack
            },
            { text ->
                onSearchInModules(request, text)
            },
            {
                // Moving the article to a full window ends in-balloon navigation, so the history
                // is dropped before handing over.
                navigationHistory.clear()
                canGoBackState.value = false
                onSwitchToWindow(request)
            },
            searchMenuIcon,
            {
                // The face switch keeps the same article navigation, so the flag makes the
                // identity effect keep the history.
                suppressNavigationReset.value = true
                onSwitchFace(request)
            },
            isLexiconWindow,
            {
                // The lookup gets the current request unchanged; the history is not touched.
                onDictionaryTopicLookup(request)
            },
            switchMenuIcon,
            favoriteEnabled,
            isFavorite,
            onToggleFavorite,
            onOpenFavorites,
            favoriteContentDescription,
            edgeToEdgeHost,
            loadingMessage,
            avoidRects,
            { position ->
                lastTouchPosition.value = position
                pendingLinkAnchor.value = null
            },
            moduleMenuOverlay,
        )
        // While the menu is open, back collapses only the menu instead of reaching the balloon's
        // own back handling.
        if (moduleSelectionExpanded.value) {
            OverlayBackHandler {
                moduleSelectionExpanded.value = false
            }
        }
    }
}

/** A dictionary link opens a stacked balloon when it has a word anchor or no Bible anchor. */
fun dictionaryLinkOpensStackedBalloon(
    htmlWordAnchor: ModuleHtmlWordActivation?,
    bibleAnchorPresent: Boolean,
): Boolean = htmlWordAnchor != null || !bibleAnchorPresent

/**
 * Builds a word anchor in window coordinates around the last pointer position in [host] for a
 * dictionary hyperlink that carries only its [topic]. Returns `null` when the position is
 * unspecified or [host] is missing or detached.
 */
fun dictionaryHyperlinkAnchorInWindow(
    topic: String,
    pointerInParent: Offset,
    host: LayoutCoordinates?,
): ModuleHtmlWordActivation? {
    // Without a specified pointer, a host or an attached layout, no window position can be
    // computed.
    if (!pointerInParent.isSpecified || host == null || !host.isAttached) return null
    // localToWindow gives window pixels, so the half sizes below are pixel values as well.
    val window = host.localToWindow(pointerInParent)
    val halfWidth = 12f
    val halfHeight = 9f
    // Example: a pointer mapping to window (100, 50) yields an anchor whose left is 88, top 41,
    // width 24 and height 18, centred on the touch.
    return ModuleHtmlWordActivation(
        topic,
        window.x - halfWidth,
        window.y - halfHeight,
        halfWidth * 2f,
        halfHeight * 2f,
    )
}

// Read and write helpers for the overlay's state cells.

private fun MutableState<String>.readModuleFilterQuery(): String = value

/**
 * Each write here replaces the whole state value, so every composable reading the cell recomposes.
 */
private fun MutableState<String>.writeModuleFilterQuery(value: String) {
    this.value = value
}

/**
 * The can-go-back pair reads and writes the cell that mirrors navigationHistory.canGoBack.
 */
private fun MutableState<Boolean>.readCanGoBack(): Boolean = value

private fun MutableState<Boolean>.writeCanGoBack(value: Boolean) {
    this.value = value
}

/**
 * The expect-request-change pair works on the flag that the navigation-identity effect consumes.
 */
private fun MutableState<Boolean>.readExpectRequestChange(): Boolean = value

private fun MutableState<Boolean>.writeExpectRequestChange(value: Boolean) {
    this.value = value
}

/**
 * The document HTML and style pairs hold the loaded article text and CSS.
 */
private fun MutableState<String>.readDocumentHtml(): String = value

private fun MutableState<String>.writeDocumentHtml(value: String) {
    this.value = value
}

private fun MutableState<String>.readHtmlStyle(): String = value

private fun MutableState<String>.writeHtmlStyle(value: String) {
    this.value = value
}

/**
 * The article-loaded pair works on the cell that ends the balloon's loading state.
 */
private fun MutableState<Boolean>.readArticleLoaded(): Boolean = value

private fun MutableState<Boolean>.writeArticleLoaded(value: Boolean) {
    this.value = value
}

/**
 * Rect.Zero in this cell still means the balloon bounds are unmeasured.
 */
private fun MutableState<Rect>.readBalloonBounds(): Rect = value

private fun MutableState<Rect>.writeBalloonBounds(value: Rect) {
    this.value = value
}

/**
 * The host coordinates may be null before the first placement, so readers must handle null.
 */
private fun MutableState<LayoutCoordinates?>.readHostCoordinates(): LayoutCoordinates? = value

private fun MutableState<LayoutCoordinates?>.writeHostCoordinates(value: LayoutCoordinates?) {
    this.value = value
}

/**
 * Offset.Unspecified written here disables anchors built from the pointer position.
 */
private fun MutableState<Offset>.readLastPointerInParent(): Offset = value

private fun MutableState<Offset>.writeLastPointerInParent(value: Offset) {
    this.value = value
}

/**
 * A null anchor means the next dictionary link falls back to the pointer position or the request
 * anchor.
 */
private fun MutableState<ModuleHtmlWordActivation?>.readTappedLinkAnchor(): ModuleHtmlWordActivation? = value

private fun MutableState<ModuleHtmlWordActivation?>.writeTappedLinkAnchor(
    value: ModuleHtmlWordActivation?,
) {
    this.value = value
}

private fun MutableState<Boolean>.readModuleSelectionExpanded(): Boolean = value

/**
 * Internal rather than private, so this writer is visible to the whole module.
 */
internal fun MutableState<Boolean>.writeModuleSelectionExpanded(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readModuleSelectionDismissEnabled(): Boolean = value

/**
 * Also internal; it toggles whether presses outside the menu collapse it.
 */
internal fun MutableState<Boolean>.writeModuleSelectionDismissEnabled(value: Boolean) {
    this.value = value
}

/**
 * The show-all pair controls whether the menu lists every downloaded module.
 */
private fun MutableState<Boolean>.readShowAllDownloaded(): Boolean = value

private fun MutableState<Boolean>.writeShowAllDownloaded(value: Boolean) {
    this.value = value
}

// Default no-op callbacks of the overlay.

private val ignoreNullableInt: (Int?) -> Unit = {}

/**
 * The default no-op callbacks below each match one callback parameter type of the overlay.
 */
private val ignoreInt: (Int) -> Unit = {}

private val ignoreWordActivation: (ModuleHtmlWordActivation) -> Unit = {}

/**
 * A function taking String? as its first parameter can also stand in where a (String,
 * BibleReference) callback is expected.
 */
private val ignoreBibleReference: (String?, BibleReference) -> Unit = { _, _ -> }

private val ignoreTopicActivation: (String, ModuleHtmlWordActivation?) -> Unit = { _, _ -> }

/**
 * The numbered request no-ops have the same type and differ only in name.
 */
private val ignoreFirstRequest: (DictionaryArticleBalloonRequest) -> Unit = {}

private val ignoreString: (String) -> Unit = {}

private val ignoreSecondRequest: (DictionaryArticleBalloonRequest) -> Unit = {}

private val ignoreRequestWithString: (DictionaryArticleBalloonRequest, String) -> Unit = { _, _ -> }

private val ignoreThirdRequest: (DictionaryArticleBalloonRequest) -> Unit = {}

/**
 * Two window-kind no-ops cover the module-selected and preferred-dictionary callbacks, which share
 * this type.
 */
private val ignoreFirstWindowKindString: (DictionaryWindowKind, String) -> Unit = { _, _ -> }

private val ignoreSecondWindowKindString: (DictionaryWindowKind, String) -> Unit = { _, _ -> }

private val ignoreFourthRequest: (DictionaryArticleBalloonRequest) -> Unit = {}

/**
 * Matches the type of onBoundsInParentChanged.
 */
private val ignoreRect: (Rect) -> Unit = {}

/**
 * Called inside an offset lambda whose receiver is a Density; the placement is already in pixels,
 * so the values are used without conversion.
 */
private fun Density.menuPlacementOffset(placement: DictionaryBalloonModuleMenuPlacement): IntOffset =
    IntOffset(placement.leftPx, placement.topPx)

// Builds the module quick-selection section of the dictionary article balloon.
@Composable
private fun ModuleQuickSelection(
    moduleMenuWidths: WindowModuleQuickSelectionWidths,
    quickSelectionInput: WindowModuleQuickSelectionInput,
    selectedAbbreviation: String,
    moduleSelectionExpanded: MutableState<Boolean>,
    onDictionaryModuleSelected: (DictionaryWindowKind, String) -> Unit,
    request: DictionaryArticleBalloonRequest,
    onDownloadMoreModules: () -> Unit,
    showAllDownloaded: MutableState<Boolean>,
    showModuleMarkColumn: Boolean,
    moduleFilterQuery: MutableState<String>,
) {
    // The value is read once here so the panel gets a plain Boolean, while the state cell is still
    // used for the write below.
    val showAllDownloadedValue = showAllDownloaded.value
    WindowModuleQuickSelectionPanel(
        input = quickSelectionInput,
        selectedAbbreviation = selectedAbbreviation,
        onModuleSelected = remember(moduleSelectionExpanded, onDictionaryModuleSelected, request) {
            { abbreviation ->
                moduleSelectionExpanded.value = false
                // The menu closes before the selection is reported, and the request's window kind
                // tells the receiver whether a dictionary or a lexicon was picked.
                onDictionaryModuleSelected(request.moduleWindowKind, abbreviation)
            }
        },
        onDownloadMore = remember(
            moduleSelectionExpanded,
            onDownloadMoreModules,
        ) {
            {
                // Going to downloads also closes the menu first.
                moduleSelectionExpanded.value = false
                onDownloadMoreModules()
            }
        },
        showAllDownloaded = showAllDownloadedValue,
        onShowAllDownloaded = remember(showAllDownloaded) { { showAllDownloaded.value = true } },
        modifier = Modifier.fillMaxWidth(),
        abbreviationColumnWidth = moduleMenuWidths.abbreviationColumnWidth,
        filterQuery = moduleFilterQuery.value,
        embedSearchField = true,
        onFilterQueryChange = remember {
            { query -> moduleFilterQuery.value = query }
        },
        menuExpanded = moduleSelectionExpanded.value,
        showMarkColumn = showModuleMarkColumn,
    )
}

// The expandable module menu layer of the dictionary article balloon: a dismiss area
// and the positioned menu surface.
@Composable
private fun DictionaryModuleMenuLayer(
    moduleSelectionExpanded: MutableState<Boolean>,
    moduleMenuAnchor: WindowModuleMenuAnchor?,
    contentWidthPx: Int,
    viewportHeightPx: Int,
    density: Density,
    windowMarginPx: Float,
    moduleSelectionDismissEnabled: MutableState<Boolean>,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    balloonBounds: MutableState<Rect>,
    widths: WindowModuleQuickSelectionWidths,
    quickSelectionInput: WindowModuleQuickSelectionInput,
    selectedAbbreviation: String,
    onDictionaryModuleSelected: (DictionaryWindowKind, String) -> Unit,
    request: DictionaryArticleBalloonRequest,
    onDownloadMoreModules: () -> Unit,
    showAllDownloaded: MutableState<Boolean>,
    showModuleMarkColumn: Boolean,
    balloonFrameSpace: BalloonFrameSpace,
) {
    // Returning before any state is remembered drops the name filter below, so reopening the menu
    // starts with an empty filter.
    if (!moduleSelectionExpanded.value) {
        return
    }
    // Host-local positions are shifted by this origin into the balloon frame space, where the
    // placement is computed.
    val hostOrigin = balloonFrameSpace.hostBounds.topLeft
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(2f),
    ) {
        // The dismiss area exists only after onHtmlHyperlinkActivated re-enables it following a
        // yield, so no press reaches it while the menu first appears.
        if (moduleSelectionDismissEnabled.value) {
            // Any press outside the menu collapses it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Each gesture is handled on its own: the first down collapses the menu,
                        // then the loop waits for the same pointer to lift or cancel before the
                        // next gesture.
                        awaitEachGesture {
                            // requireUnconsumed = false lets a down that something else already
                            // consumed still collapse the menu.
                            awaitFirstDown(requireUnconsumed = false)
                            moduleSelectionExpanded.value = false
                            waitForUpOrCancellation()
                        }
                    },
            )
        }

        // The header button bounds arrive in window space; windowToLocal makes them host-local and
        // hostOrigin moves them into frame space, with the size unchanged.
        val menuButtonBoundsInBalloon = moduleMenuAnchor?.moduleButtonBoundsInWindow?.let { bounds ->
            val host = hostCoordinates.value ?: return@let null
            // A detached host cannot convert coordinates, so the button bounds are treated as
            // unknown.
            if (!host.isAttached) {
                return@let null
            }
            Rect(
                offset = host.windowToLocal(bounds.topLeft) + hostOrigin,
                size = bounds.size,
            )
        }

        // Unmeasured bounds stay Rect.Zero instead of being shifted to the host origin, so the
        // placement can still see them as missing.
        val effectiveBalloonBounds = balloonBounds.value.takeUnless { it == Rect.Zero }
            ?.translate(hostOrigin)
            ?: Rect.Zero

        // The third rectangle is the usable host area, contentWidthPx wide and viewportHeightPx
        // tall at the host origin; the menu width is converted from dp to pixels.
        val placement = DictionaryBalloonModuleMenuPlacement.of(
            menuButtonBoundsInBalloon,
            effectiveBalloonBounds,
            Rect(
                offset = hostOrigin,
                size = androidx.compose.ui.geometry.Size(
                    width = contentWidthPx.toFloat(),
                    height = viewportHeightPx.toFloat(),
                ),
            ),
            with(density) { widths.menuWidth.toPx() },
            balloonFrameSpace.sizePx.width,
            balloonFrameSpace.sizePx.height,
            windowMarginPx,
        )
        // Colors come from the interface style so the menu matches the balloon background.
        val colors = interfaceStyleColors()
        // Kept only while the layer is composed, so collapsing the menu clears the typed filter.
        val nameFilter = remember { mutableStateOf("") }
        Box(
            modifier = Modifier
                .offset { menuPlacementOffset(placement) }
                .size(
                    width = with(density) { placement.widthPx.toDp() },
                    height = with(density) { placement.maxHeightPx.toDp() },
                ),
            contentAlignment = if (placement.growsUpward) {
                // A menu that grows upward aligns to the bottom, so a surface shorter than the
                // maximum height stays next to the edge it grows from.
                androidx.compose.ui.Alignment.BottomStart
            } else {
                androidx.compose.ui.Alignment.TopStart
            },
        ) {
            // heightIn caps the surface at the placement's maximum height, but a short module list
            // can make it smaller.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = with(density) { placement.maxHeightPx.toDp() }),
                shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius),
                color = colors.balloonBackground,
                tonalElevation = 0.dp,
                shadowElevation = panelElevationDp(),
            ) {
                // The layer's own filter cell is passed in, so the search field text lives exactly
                // as long as this menu.
                ModuleQuickSelection(
                    request = request,
                    selectedAbbreviation = selectedAbbreviation,
                    moduleMenuWidths = widths,
                    quickSelectionInput = quickSelectionInput,
                    onDictionaryModuleSelected = onDictionaryModuleSelected,
                    moduleSelectionExpanded = moduleSelectionExpanded,
                    onDownloadMoreModules = onDownloadMoreModules,
                    showAllDownloaded = showAllDownloaded,
                    showModuleMarkColumn = showModuleMarkColumn,
                    moduleFilterQuery = nameFilter,
                )
            }
        }
    }
}

private fun onHostCoordinatesPositioned(
    hostCoordinates: MutableState<LayoutCoordinates?>,
    coordinates: LayoutCoordinates,
) {
    // Stores the latest coordinates; the same update is done inline by the host Box.
    hostCoordinates.value = coordinates
}

// A dismiss request first collapses an open module selection; only otherwise it closes the balloon.
private fun onBalloonDismissRequested(
    history: ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>,
    onDismiss: () -> Unit,
    moduleSelectionExpanded: MutableState<Boolean>,
    canGoBack: MutableState<Boolean>,
) {
    // Open menu first: one dismiss closes only the menu, and a second one closes the balloon and
    // clears the history.
    if (moduleSelectionExpanded.value) {
        moduleSelectionExpanded.value = false
    } else {
        history.clear()
        canGoBack.value = false
        onDismiss()
    }
}

/**
 * Same order as the dismiss handler: an open menu is collapsed first, and only otherwise the
 * history is cleared and onSystemBack is called.
 */
private fun onBalloonSystemBack(
    history: ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>,
    onSystemBack: () -> Unit,
    moduleSelectionExpanded: MutableState<Boolean>,
    canGoBack: MutableState<Boolean>,
) {
    if (moduleSelectionExpanded.value) {
        moduleSelectionExpanded.value = false
    } else {
        history.clear()
        canGoBack.value = false
        onSystemBack()
    }
}

/**
 * Checks header links first, then routes the rest through resolveHtmlContentHyperlinkAction; each
 * branch either keeps, grows or clears the back history to match where the link leads.
 */
private fun onHtmlHyperlinkActivated(
    scope: CoroutineScope,
    onSetPreferredDictionary: (DictionaryWindowKind, String) -> Unit,
    request: DictionaryArticleBalloonRequest,
    selectedAbbreviation: String,
    showAllDownloaded: MutableState<Boolean>,
    moduleSelectionDismissEnabled: MutableState<Boolean>,
    moduleSelectionExpanded: MutableState<Boolean>,
    history: ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>,
    onBibleHyperlinkActivated: (BibleReference) -> Unit,
    canGoBack: MutableState<Boolean>,
    onOpenCommentaryArticle: (String, BibleReference) -> Unit,
    anchorWordKey: BibleWordKey?,
    anchorScrollWordLocation: BibleScrollWordLocation?,
    onOpenDictionaryTopic: (String, ModuleHtmlWordActivation?) -> Unit,
    tappedLinkAnchor: MutableState<ModuleHtmlWordActivation?>,
    lastPointerInParent: MutableState<Offset>,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    expectRequestChange: MutableState<Boolean>,
    onOpenStrongNumberUsage: (String) -> Unit,
    onOpenExternalUrl: (String) -> Unit,
    href: String,
) {
    // The header's current-module link starts the menu collapsed to the default list, with outside
    // presses ignored until the launch below re-enables them.
    if (DictionaryTopicAbbreviationHeaderHtml.isCurrentDictionarySelectionHref(href)) {
        showAllDownloaded.value = false
        moduleSelectionDismissEnabled.value = false
        // Opens the module selection; dismissal is enabled again afterwards.
        scope.launch {
            moduleSelectionExpanded.value = true
            // Yielding once lets the menu compose before dismissal is turned back on.
            yield()
            moduleSelectionDismissEnabled.value = true
        }
        return
    }
    // The preferred-dictionary link stores the currently selected abbreviation, which may be the
    // fallback, for this window kind.
    if (DictionaryTopicAbbreviationHeaderHtml.isPreferredDictionaryHref(href)) {
        onSetPreferredDictionary(request.moduleWindowKind, selectedAbbreviation)
        return
    }
    // Only the href is resolved here; the second argument is passed as null.
    when (val action = resolveHtmlContentHyperlinkAction(href, null)) {
        is HtmlContentHyperlinkAction.NavigateBible -> {
            // Leaving for the Bible text ends in-balloon navigation, so the history is cleared
            // first.
            history.clear()
            canGoBack.value = false
            onBibleHyperlinkActivated(action.reference)
        }
        is HtmlContentHyperlinkAction.OpenCommentary -> {
            // A missing commentary abbreviation is passed on as an empty string.
            history.clear()
            canGoBack.value = false
            onOpenCommentaryArticle(action.moduleAbbreviation.orEmpty(), action.reference)
        }
        is HtmlContentHyperlinkAction.OpenDictionary -> {
            val topic = action.topic
            // Example: if the request has no word anchor but the first request had a Bible anchor,
            // the helper returns false and the link replaces the article in place; with no Bible
            // anchor at all it returns true.
            val linkAnchor = if (
                dictionaryLinkOpensStackedBalloon(
                    request.htmlWordAnchor,
                    anchorWordKey != null || anchorScrollWordLocation != null,
                )
            ) {
                // The anchor chain prefers the tapped link anchor relabelled with the new topic,
                // then a box around the last pointer, then the request's own word anchor.
                tappedLinkAnchor.value?.copy(topic)
                    ?: dictionaryHyperlinkAnchorInWindow(topic, lastPointerInParent.value, hostCoordinates.value)
                    ?: request.htmlWordAnchor
            } else {
                null
            }
            // An anchored link opens a stacked balloon; otherwise the topic replaces the article in place.
            if (linkAnchor != null) {
                // A stacked balloon leaves this balloon's history untouched.
                onOpenDictionaryTopic(topic, linkAnchor)
                return
            }
            // The current request is pushed before the topic opens, and the flag tells the
            // identity effect to keep this history when the request changes.
            history.push(request)
            canGoBack.value = true
            expectRequestChange.value = true
            onOpenDictionaryTopic(topic, null)
        }
        is HtmlContentHyperlinkAction.OpenStrongNumberUsage -> {
            // The Strong number is copied out before clearing the history and launching.
            val strongNumber = action.strongNumber
            history.clear()
            canGoBack.value = false
            // The call runs in a coroutine on the composition scope rather than directly inside
            // the link callback.
            scope.launch {
                onOpenStrongNumberUsage(strongNumber)
            }
        }
        // External links go to the system browser; unsupported links are ignored.
        is HtmlContentHyperlinkAction.OpenExternal -> onOpenExternalUrl(action.url)
        is HtmlContentHyperlinkAction.Unsupported -> Unit
    }
}

private fun onLinkAnchorTapped(
    tappedLinkAnchor: MutableState<ModuleHtmlWordActivation?>,
    activation: ModuleHtmlWordActivation,
) {
    // Records the activation that the next dictionary link will use as its anchor.
    tappedLinkAnchor.value = activation
}

private fun onBalloonBoundsChanged(
    onBoundsInParentChanged: (Rect) -> Unit,
    balloonBounds: MutableState<Rect>,
    rect: Rect,
) {
    // Stores the bounds for the menu layer before forwarding them to the caller.
    balloonBounds.value = rect
    onBoundsInParentChanged(rect)
}

private fun onRestoreRequested(
    history: ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>,
    onRestoreDictionaryArticle: (DictionaryArticleBalloonRequest) -> Unit,
    canGoBack: MutableState<Boolean>,
    expectRequestChange: MutableState<Boolean>,
) {
    // An empty history returns at once, leaving both flags unchanged.
    val previous = history.pop() ?: return
    // Updated before restoring, so the back button reflects the history that remains after the
    // pop.
    canGoBack.value = history.canGoBack
    // Set before the callback so the identity effect sees it when the restored request arrives.
    expectRequestChange.value = true
    onRestoreDictionaryArticle(previous)
}

private fun onSearchInModulesClicked(
    onSearchInModules: (DictionaryArticleBalloonRequest, String) -> Unit,
    request: DictionaryArticleBalloonRequest,
    findQuery: String,
) {
    // The request is passed alongside the query so the receiver knows which article started the
    // search.
    onSearchInModules(request, findQuery)
}

private fun onSwitchToWindowRequested(
    history: ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>,
    onSwitchToWindow: (DictionaryArticleBalloonRequest) -> Unit,
    request: DictionaryArticleBalloonRequest,
    canGoBack: MutableState<Boolean>,
) {
    // Handing the article to a window ends in-balloon navigation, so the history and back button
    // are reset first.
    history.clear()
    canGoBack.value = false
    onSwitchToWindow(request)
}

private fun onSwitchFaceClicked(
    notifySwitchFace: (DictionaryArticleBalloonRequest) -> Unit,
    request: DictionaryArticleBalloonRequest,
    expectRequestChange: MutableState<Boolean>,
) {
    // The flag precedes the callback so the history survives the request change the face switch
    // causes.
    expectRequestChange.value = true
    notifySwitchFace(request)
}

private fun onPointerInParent(
    lastPointerInParent: MutableState<Offset>,
    tappedLinkAnchor: MutableState<ModuleHtmlWordActivation?>,
    pointer: Offset,
) {
    // A new pointer position makes any earlier tapped anchor stale, so it is cleared in the same
    // step.
    lastPointerInParent.value = pointer
    tappedLinkAnchor.value = null
}
