/*
 * Shows a commentary article in a floating balloon over the Bible text, loading its HTML through
 * CommentaryWindowLoader and rendering it with the shared ModuleHtmlArticleBalloonOverlay. The
 * caller's request seeds an internal displayedRequest. Links to other commentaries replace
 * displayedRequest and push the old one onto a back history, and Back pops it. Any change of
 * displayedRequest, style, night mode or content scale reruns the load. Leaving the balloon (Bible
 * link, dictionary link, switch to window, dismiss) clears the history first.
 */
package ua.fenvovan.mp.feature.commentary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import kotlin.coroutines.cancellation.CancellationException
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDisplaySurface
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonOverlay
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowLoader
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowRequest
import ua.fenvovan.mp.feature.commentary.window.commentaryFavoriteToggleAllowed
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_book
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_chapter
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_fragment
import ua.fenvovan.mp.shared.generated.resources.commentaries_none_for_current_verse

/**
 * Most parameters pass straight through to ModuleHtmlArticleBalloonOverlay; this function itself
 * uses request, loader, the style and scale inputs for loading, the TTS range, and the callbacks
 * it wraps with history handling.
 */
@Composable
fun CommentaryArticleBalloonOverlay(
    request: CommentaryArticleBalloonRequest,
    loader: CommentaryWindowLoader,
    htmlBaseUrl: String?,
    scrollController: BibleScrollController,
    snapshot: BibleScrollLinesSnapshot,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    contentWidthPx: Int,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int) -> Unit = {},
    onDismiss: () -> Unit,
    ttsHighlightPlainTextRange: IntRange? = null,
    onBibleHyperlinkActivated: (BibleReference) -> Unit,
    onOpenDictionaryTopic: (String) -> Unit = {},
    onSearchInModules: (CommentaryArticleBalloonRequest, String) -> Unit = { _, _ -> },
    onSwitchToWindow: (CommentaryArticleBalloonRequest) -> Unit = {},
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    onOpenFavorites: () -> Unit = {},
    favoriteContentDescription: String = "",
    showControlButtonsUnderBalloon: Boolean = false,
    edgeToEdgeHost: Boolean = false,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    isStackTop: Boolean = true,
    avoidRects: List<Rect> = emptyList(),
    onBoundsInParentChanged: (Rect) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val style = LocalAppearanceStyle.current
    // True only for AppearanceMode.NIGHT; it is also a key of the load effect, so switching modes
    // reloads the article.
    val useNightMode = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    // The four localized "none" messages are passed with documentHtml to
    // commentaryFavoriteToggleAllowed, which decides whether the favorite button is enabled.
    val nonePlaceholders =
        listOf(
            stringResource(Res.string.commentaries_none_for_book),
            stringResource(Res.string.commentaries_none_for_current_chapter),
            stringResource(Res.string.commentaries_none_for_current_fragment),
            stringResource(Res.string.commentaries_none_for_current_verse),
        )
    // Holds earlier displayed requests while the user follows commentary links inside the balloon;
    // it lives as long as this composable stays in composition.
    val history = remember { ModuleHtmlArticleBalloonHistory<CommentaryArticleBalloonRequest>() }
    // Starts equal to request only on first composition; later caller requests reach it through
    // the effect below, and in-balloon navigation changes it independently.
    var displayedRequest by remember { mutableStateOf(request) }
    // Set next to every history change so backEnabled recomposes.
    var canGoBack by remember { mutableStateOf(false) }
    // Empty until the first load finishes, and empty again if a load fails.
    var documentHtml by remember { mutableStateOf("") }
    var htmlStyle by remember { mutableStateOf("") }
    // Reset whenever another article is displayed, so the balloon shows loading again.
    var articleLoaded by remember(displayedRequest) { mutableStateOf(false) }
    // Anchors come from the caller's request, not displayedRequest, so navigated articles stay
    // anchored at the same word.
    val anchorWordKey = request.anchorWordKey
    val anchorScrollWordLocation = request.anchorScrollWordLocation

    // Runs again only when request changes by equality, so a new caller request drops the back
    // history and replaces whatever article was navigated to.
    LaunchedEffect(request) {
        history.clear()
        canGoBack = false
        displayedRequest = request
    }

    // Changing any key cancels a running load and starts a new one. articleLoaded resets only when
    // displayedRequest changes, so a style or scale change keeps the old article visible until the
    // new HTML arrives.
    LaunchedEffect(displayedRequest, style, useNightMode, contentScalePercentage) {
        // Every failure becomes null except CancellationException, which is rethrown so a
        // superseded load stops instead of writing stale results.
        val loaded =
            runCatching {
                loader.load(
                    CommentaryWindowRequest(
                        moduleAbbreviation = displayedRequest.moduleAbbreviation,
                        bibleModuleAbbreviation = displayedRequest.bibleModuleAbbreviation,
                        reference = displayedRequest.reference,
                        showMode =
                            if (displayedRequest.hyperlink != null) {
                                // Requests carrying a hyperlink load in CURRENT_VERSE mode.
                                CommentaryShowMode.CURRENT_VERSE
                            } else {
                                // Requests without a hyperlink, including every article reached by
                                // navigation (hyperlink is nulled there), load in
                                // ALL_COVERING_CURRENT_VERSE mode.
                                CommentaryShowMode.ALL_COVERING_CURRENT_VERSE
                            },
                        hyperlink = displayedRequest.hyperlink,
                        surface = ModuleHtmlDisplaySurface.BALLOON,
                    ),
                    style,
                    useNightMode,
                    contentScalePercentage,
                )
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // A failed load shows an empty document, not the previous article.
        documentHtml = loaded?.documentHtml.orEmpty()
        htmlStyle = loaded?.htmlStyle.orEmpty()
        // Set even on failure, so the loading indicator stops either way.
        articleLoaded = true
    }

    // Back (onBack) pops the history, re-applies the caller's anchors to the popped request, and
    // sets canGoBack from history.canGoBack, so after the last pop the button disables.
    ModuleHtmlArticleBalloonOverlay(
        documentHtml = documentHtml,
        isLoading = !articleLoaded,
        htmlBaseUrl = htmlBaseUrl,
        scrollController = scrollController,
        snapshot = snapshot,
        anchorWordKey = anchorWordKey,
        anchorScrollWordLocation = anchorScrollWordLocation,
        viewportWidthPx = viewportWidthPx,
        viewportHeightPx = viewportHeightPx,
        contentWidthPx = contentWidthPx,
        contentScalePercentage = contentScalePercentage,
        contentScalePreviewPercentage = contentScalePreviewPercentage,
        pinchChangesContentScale = pinchChangesContentScale,
        onContentScalePreviewChanged = onContentScalePreviewChanged,
        onContentScaleCommitted = onContentScaleCommitted,
        sourceModuleAbbreviation = displayedRequest.moduleAbbreviation,
        htmlStyle = htmlStyle,
        // The highlight belongs to the original article only, not to articles navigated to from it.
        highlightPlainTextRange = if (displayedRequest == request) ttsHighlightPlainTextRange else null,
        onDismiss = {
            history.clear()
            canGoBack = false
            onDismiss()
        },
        isStackTop = isStackTop,
        onHyperlinkClick = { href ->
            when (val action = resolveHtmlContentHyperlinkAction(href, null)) {
                is HtmlContentHyperlinkAction.NavigateBible -> {
                    // A Bible link leaves the balloon flow, so the history is dropped before
                    // handing the reference to the caller.
                    history.clear()
                    canGoBack = false
                    onBibleHyperlinkActivated(action.reference)
                }

                is HtmlContentHyperlinkAction.OpenCommentary -> {
                    // The current request is saved before being replaced. The link's module
                    // abbreviation wins unless it is null or blank; for example, a link with a
                    // blank module keeps the current module and changes only the reference.
                    history.push(displayedRequest)
                    canGoBack = true
                    displayedRequest =
                        displayedRequest.copy(
                            moduleAbbreviation =
                                action.moduleAbbreviation?.takeIf { it.isNotBlank() }
                                    ?: displayedRequest.moduleAbbreviation,
                            reference = action.reference,
                            anchorWordKey = anchorWordKey,
                            anchorScrollWordLocation = anchorScrollWordLocation,
                            hyperlink = null,
                        )
                }

                is HtmlContentHyperlinkAction.OpenDictionary -> {
                    // Like Bible links, a dictionary link ends in-balloon navigation before the
                    // caller opens the topic.
                    history.clear()
                    canGoBack = false
                    onOpenDictionaryTopic(action.topic)
                }

                is HtmlContentHyperlinkAction.OpenStrongNumberUsage,
                is HtmlContentHyperlinkAction.OpenExternal,
                is HtmlContentHyperlinkAction.Unsupported,
                -> Unit
            }
        },
        wordActivationMode = wordActivationMode,
        onWordActivated = onWordActivated,
        modifier = modifier,
        onBoundsInParentChanged = onBoundsInParentChanged,
        showActionButtons = true,
        showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
        backEnabled = canGoBack,
        onBack = {
            val previous = history.pop() ?: return@ModuleHtmlArticleBalloonOverlay
            canGoBack = history.canGoBack
            displayedRequest =
                previous.copy(
                    anchorWordKey = anchorWordKey,
                    anchorScrollWordLocation = anchorScrollWordLocation,
                )
        },
        onSearchInModules = { selectedText ->
            onSearchInModules(displayedRequest, selectedText)
        },
        onSwitchToWindow = {
            history.clear()
            canGoBack = false
            onSwitchToWindow(displayedRequest)
        },
        searchInModulesIcon = FenvoVanIcons.menuCommentarySearch,
        favoriteEnabled =
            commentaryFavoriteToggleAllowed(
                isAlreadyFavorite = isFavorite,
                documentHtml = documentHtml,
                nonePlaceholders = nonePlaceholders,
            ),
        isFavorite = isFavorite,
        onToggleFavorite = onToggleFavorite,
        onOpenFavorites = onOpenFavorites,
        favoriteContentDescription = favoriteContentDescription,
        edgeToEdgeHost = edgeToEdgeHost,
        avoidRects = avoidRects,
    )
}
