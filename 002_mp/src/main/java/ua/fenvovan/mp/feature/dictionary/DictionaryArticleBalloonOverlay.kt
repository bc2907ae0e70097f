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

/**
 * Shows a dictionary or lexicon article in a balloon over the Bible text. It keeps its own back
 * history of articles opened from inside the balloon and an inline menu for switching modules.
 */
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
    onOpenDictionaryTopic: (String, ModuleHtmlWordActivation) -> Unit = { _, _ -> },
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
    val appearance = LocalAppearanceStyle.current
    val nightModeEnabled = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val navigationHistory = remember { ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>() }
    val canGoBackState = remember { mutableStateOf(false) }
    val suppressNavigationReset = remember { mutableStateOf(false) }
    // The content state is keyed on the request, so a new request starts empty and not ready. The
    // overlay then shows its loading state instead of the previous article.
    val htmlContent = remember(request) { mutableStateOf("") }
    val styleContent = remember(request) { mutableStateOf("") }
    // Stays false until the load effect finishes. It turns true even when loading fails or there
    // is no topic, so the loading state always ends.
    val contentReady = remember(request) { mutableStateOf(false) }
    val balloonBoundsInParent = remember { mutableStateOf(Rect.Zero) }
    // Holds the host Box coordinates, refreshed on every global positioning, so the module menu
    // can be placed relative to the host.
    val hostBoundsInParent = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val lastTouchPosition = remember { mutableStateOf(Offset.Unspecified) }
    val pendingLinkAnchor = remember { mutableStateOf<ModuleHtmlWordActivation?>(null) }
    val moduleSelectionExpanded = remember(request) { mutableStateOf(false) }
    val moduleSelectionDismissEnabled = remember(request) { mutableStateOf(false) }
    val showAllModules = remember(request) { mutableStateOf(false) }
    // Remembered without a key, so the balloon stays tied to the word from the first request even
    // after links inside it replace the request.
    val anchorWord = remember { request.anchorWordKey }
    val anchorWordLocation = remember { request.anchorScrollWordLocation }
    val currentAbbreviation = request.moduleAbbreviation.trim()
    // A blank abbreviation falls back to the current dictionary or lexicon, depending on the
    // window kind. That fallback is what the menu marks as selected.
    val moduleAbbreviation = currentAbbreviation.ifBlank {
        when (request.moduleWindowKind) {
            DictionaryWindowKind.DICTIONARY -> request.currentDictionaryAbbreviation
            DictionaryWindowKind.LEXICON -> request.currentLexiconAbbreviation
        }
    }
    // A null input becomes an empty list, so the width calculation and the menu always get a
    // value.
    val quickSelectionInput = moduleQuickSelectionInput ?: WindowModuleQuickSelectionInput(emptyList())
    val windowEdgeMarginPx = with(density) {
        windowMarginDp().toPx()
    }
    val noTopicSelected = request.topic.isBlank()
    val moduleNotFoundText = stringResource(Res.string.dictionary_window_topic_not_found)
    // Order matters: a morphology-only request shows the not-found text even when its topic is
    // blank. Only non-morphology requests get the no-topic messages. With a topic, the message is
    // empty.
    val loadingMessage = when {
        request.morphologyOnly -> moduleNotFoundText
        noTopicSelected && request.moduleWindowKind == DictionaryWindowKind.LEXICON ->
            stringResource(Res.string.dictionary_no_strong_number)
        noTopicSelected -> stringResource(Res.string.dictionary_no_topic)
        else -> ""
    }
    val requestNavigationIdentity = request.articleNavigationIdentity()

    // A request change made from inside the balloon keeps the history; any other one starts it anew.
    LaunchedEffect(requestNavigationIdentity) {
        // One-shot flag. It is set before a request change made from the balloon (back, face
        // switch, link handling) and consumed here, so exactly one change skips the reset.
        if (suppressNavigationReset.value) {
            suppressNavigationReset.value = false
        } else {
            navigationHistory.clear()
            canGoBackState.value = false
        }
    }

    // Reloads whenever the request or any rendering input changes, because the loader builds the
    // HTML and style from all of them.
    LaunchedEffect(
        request,
        appearance,
        nightModeEnabled,
        strongNumberShowingSettings,
        contentScalePercentage,
    ) {
        // With a blank topic the loader is never called. The balloon shows empty content with the
        // no-topic or no-Strong-number message instead.
        if (noTopicSelected) {
            htmlContent.value = ""
            styleContent.value = ""
        } else {
            val headerRequest = DictionaryTopicAbbreviationHeaderHtml.Request(
                true,
                request.currentDictionaryAbbreviation,
                request.currentLexiconAbbreviation,
            )
            // Any load failure is swallowed. A null result becomes empty HTML and style rather
            // than an error.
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
            }.getOrNull()
            htmlContent.value = loadedDocument?.documentHtml.orEmpty()
            styleContent.value = loadedDocument?.htmlStyle.orEmpty()
        }
        contentReady.value = true
    }

    val notifySwitchFace = onSwitchFace
    val moduleMenuAnchor = LocalWindowModuleMenuAnchor.current
    val quickSelectionWidths = rememberWindowModuleQuickSelectionWidths(
        quickSelectionInput,
        showAllModules.value,
        showModuleMarkColumn,
    )
    val moduleMenuOverlay: @Composable (BalloonFrameSpace) -> Unit = { frameSpace ->
        if (moduleSelectionExpanded.value) {
            InlineQuickModuleSwitchBubble(
                frameSpace = frameSpace,
                menuAnchor = moduleMenuAnchor,
                contentWidthPx = contentWidthPx,
                viewportHeightPx = viewportHeightPx,
                density = density,
                windowMarginPx = windowEdgeMarginPx,
                dismissEnabled = moduleSelectionDismissEnabled,
                hostBoundsInParent = hostBoundsInParent,
                anchorBoundsInParent = balloonBoundsInParent,
                widths = quickSelectionWidths,
                input = quickSelectionInput,
                selectedAbbreviation = moduleAbbreviation,
                onDictionaryModuleSelected = onDictionaryModuleSelected,
                request = request,
                onDownloadMoreModules = onDownloadMoreModules,
                showAllModules = showAllModules,
                showModuleMarkColumn = showModuleMarkColumn,
                onDismiss = {
                    moduleSelectionExpanded.value = false
                },
            )
        }
    }

    Box(
        modifier = modifier.onGloballyPositioned { coordinates ->
            hostBoundsInParent.value = coordinates
        },
    ) {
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
                // Dismissing collapses the menu and empties the history. The next request
                // therefore starts with no back entries.
                moduleSelectionExpanded.value = false
                navigationHistory.clear()
                canGoBackState.value = false
                onDismiss()
            },
            {
                // System back closes the whole balloon, not one history step, so it clears history
                // the same way dismiss does.
                moduleSelectionExpanded.value = false
                navigationHistory.clear()
                canGoBackState.value = false
                onSystemBack()
            },
            isStackTop,
            { href ->
                handleDictionaryArticleLink(
                    href = href,
                    coroutineScope = coroutineScope,
                    onSetPreferredDictionary = onSetPreferredDictionary,
                    request = request,
                    selectedAbbreviation = moduleAbbreviation,
                    showAllModules = showAllModules,
                    moduleSelectionDismissEnabled = moduleSelectionDismissEnabled,
                    moduleSelectionExpanded = moduleSelectionExpanded,
                    navigationHistory = navigationHistory,
                    onBibleHyperlinkActivated = onBibleHyperlinkActivated,
                    canGoBack = canGoBackState,
                    onOpenCommentaryArticle = onOpenCommentaryArticle,
                    anchorWordKey = anchorWord,
                    anchorScrollWordLocation = anchorWordLocation,
                    onOpenDictionaryTopic = onOpenDictionaryTopic,
                    pendingLinkAnchor = pendingLinkAnchor,
                    lastTouchPosition = lastTouchPosition,
                    hostBoundsInParent = hostBoundsInParent,
                    suppressNavigationReset = suppressNavigationReset,
                    onOpenStrongNumberUsage = onOpenStrongNumberUsage,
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
                // Stored first so the module menu can anchor to the balloon, then passed on to the
                // caller.
                onBoundsInParentChanged(bounds)
            },
            !request.morphologyOnly,
            showControlButtonsUnderBalloon,
            canGoBackState.value,
            {
                // pop returns null on an empty history, and then nothing is restored. The back
                // flag is then refreshed from the history either way.
                navigationHistory.pop()?.let { previousRequest ->
                    suppressNavigationReset.value = true
                    onRestoreDictionaryArticle(previousRequest)
                }
                canGoBackState.value = navigationHistory.canGoBack
            },
            { text ->
                onSearchInModules(request, text)
            },
            {
                // Moving the article into a window ends the balloon's history.
                navigationHistory.clear()
                canGoBackState.value = false
                onSwitchToWindow(request)
            },
            searchMenuIcon,
            {
                // A face switch keeps the history, because the new request comes from within the
                // balloon.
                suppressNavigationReset.value = true
                notifySwitchFace(request)
            },
            isLexiconWindow,
            {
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
                // A new touch drops any pending word activation, so a later link is not anchored
                // to an old word.
                pendingLinkAnchor.value = null
            },
            moduleMenuOverlay,
        )
        // The back handler exists only while the menu is open. Back then closes the menu before it
        // can reach the balloon's own back handling.
        if (moduleSelectionExpanded.value) {
            OverlayBackHandler {
                moduleSelectionExpanded.value = false
            }
        }
    }
}
