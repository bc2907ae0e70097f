/*
 * Draws a Bible window's article balloons as one layered stack: at most one commentary balloon and
 * any number of dictionary balloons, all sharing the scroll controller, line snapshot, viewport
 * sizes and study content scale. The commentary is composed first at z 0, beneath the
 * dictionaries, or last at z 100, above them, depending on commentaryOverDictionary. Dictionaries
 * sit at z 1 + index, so later requests cover earlier ones. Each balloon reports its bounds into
 * one remembered map keyed by stack position and avoids the bounds of the balloons beneath it, and
 * only the topmost balloon is treated as stack top.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.zIndex
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollLinesSnapshot
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonOverlay
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonOverlay
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_favorite_commentary
import ua.fenvovan.mp.shared.generated.resources.item_favorite_dictionary_topic

// Bounds key of the commentary balloon; dictionary balloons use their stack index.
private const val CommentaryBoundsKey = -1

/** Stacks the commentary balloon and the dictionary balloon stack (newest on top); the commentary goes above the dictionaries when [commentaryOverDictionary] is set. */
@Composable
fun ModuleHtmlArticleBalloonLayer(
    commentaryRequest: CommentaryArticleBalloonRequest?,
    dictionaryRequests: List<DictionaryArticleBalloonRequest>,
    dependencies: ModuleHtmlArticleBalloonHostDependencies?,
    actions: BibleWindowHostActions,
    scrollController: BibleScrollController,
    snapshot: BibleScrollLinesSnapshot,
    viewportWidthPx: Int,
    viewportHeightPx: Int,
    contentWidthPx: Int,
    dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput? = null,
    studyContentScalePercentage: Int,
    studyContentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    edgeToEdgeHost: Boolean = false,
    showControlButtonsUnderBalloon: Boolean = false,
    commentaryOverDictionary: Boolean = false,
    commentaryTtsHighlightPlainTextRange: IntRange? = null,
) {
    // Without host dependencies there is no loader or HTML base URL for either kind of balloon, so
    // nothing is drawn at all, even when requests are pending.
    val deps = dependencies ?: return
    // True whenever at least one dictionary request exists; whether the commentary still covers
    // them is decided on the next line.
    val dictionaryOnTop = dictionaryRequests.isNotEmpty()
    // The commentary is visually topmost when it exists and either no dictionary is open or it is
    // forced above them. Example: a commentary plus two dictionaries gives false with the flag off
    // and true with the flag on.
    val commentaryVisualOnTop = commentaryRequest != null && (!dictionaryOnTop || commentaryOverDictionary)
    // Index of the dictionary that gets stack-top treatment, or -1 when none does. Continuing the
    // example: with the flag off this is 1, the newer of the two; with the flag on it is -1
    // because the commentary owns the top.
    val topDictionaryIndex = if (dictionaryOnTop && !commentaryVisualOnTop) dictionaryRequests.lastIndex else -1
    // Last known bounds of each balloon in parent coordinates, keyed by CommentaryBoundsKey for
    // the commentary and by list index for dictionaries. It is remembered so positions survive
    // recomposition, and it is written only through reportBounds.
    val reportedBoundsByIndex = remember { mutableStateOf<Map<Int, Rect>>(emptyMap()) }

    // Looks up stored bounds for the given keys and drops keys whose balloon has not reported yet,
    // so a new balloon simply has fewer areas to avoid.
    fun avoidAreasForIndices(keys: List<Int>): List<Rect> =
        keys.mapNotNull { reportedBoundsByIndex.value[it] }

    // Called from each balloon's bounds callback. A write replaces the whole map, and because the
    // map is state, the change recomposes this layer and feeds new avoid rects to the balloons
    // above.
    fun reportBounds(key: Int, bounds: Rect) {
        // Zero bounds are never stored, so an empty rectangle at the origin never becomes an area
        // to avoid.
        if (bounds == Rect.Zero) return
        // Skipping identical bounds stops repeated callbacks with an unchanged position from
        // writing the state again.
        if (reportedBoundsByIndex.value[key] == bounds) return
        reportedBoundsByIndex.value = reportedBoundsByIndex.value + (key to bounds)
    }

    // Commentary-below case: the commentary is composed before the dictionaries at z 0, so any
    // dictionary drawn later covers it.
    if (commentaryRequest != null && !commentaryOverDictionary) {
        // Avoidance runs downward only, so a balloon avoids those beneath it. With the flag off,
        // commentaryVisualOnTop means no dictionary is open, so there are no dictionary bounds to
        // avoid here. The dictionaries avoid the commentary instead, through CommentaryBoundsKey.
        val commentaryKeysBelow =
            if (commentaryVisualOnTop) dictionaryRequests.indices.toList() else emptyList()
        // Control buttons go under the commentary only when it is the topmost balloon, meaning no
        // dictionary covers it.
        val showFavoriteBelow = commentaryVisualOnTop && showControlButtonsUnderBalloon
        val commentaryFavoriteLabel = stringResource(Res.string.item_favorite_commentary)
        // Dismiss goes to the commentary-specific action, and word activations carry the
        // commentary request's own module abbreviation.
        CommentaryArticleBalloonOverlay(
            request = commentaryRequest,
            loader = deps.commentaryLoader,
            htmlBaseUrl = deps.commentaryHtmlBaseUrl,
            scrollController = scrollController,
            snapshot = snapshot,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            contentWidthPx = contentWidthPx,
            contentScalePercentage = studyContentScalePercentage,
            contentScalePreviewPercentage = studyContentScalePreviewPercentage,
            pinchChangesContentScale = pinchChangesContentScale,
            onContentScalePreviewChanged = actions.onStudyContentScalePreviewChanged,
            onContentScaleCommitted = actions.onStudyContentScaleCommitted,
            onDismiss = actions.onDismissCommentaryArticleBalloon,
            ttsHighlightPlainTextRange = commentaryTtsHighlightPlainTextRange,
            onBibleHyperlinkActivated = actions.onCommentaryArticleBalloonBibleHyperlinkActivated,
            onOpenDictionaryTopic = actions.onCommentaryArticleBalloonOpenDictionaryTopic,
            onSearchInModules = actions.onCommentaryArticleBalloonSearchInModules,
            onSwitchToWindow = actions.onCommentaryArticleBalloonSwitchToWindow,
            isFavorite = actions.isCommentaryArticleBalloonFavorite(commentaryRequest),
            onToggleFavorite = { actions.onToggleCommentaryArticleBalloonFavorite(commentaryRequest) },
            onOpenFavorites = actions.onOpenCommentaryFavorites,
            favoriteContentDescription = commentaryFavoriteLabel,
            showControlButtonsUnderBalloon = showFavoriteBelow,
            edgeToEdgeHost = edgeToEdgeHost,
            wordActivationMode = actions.moduleHtmlWordActivationMode,
            onWordActivated = { activation ->
                actions.onModuleHtmlWordActivated(activation, commentaryRequest.moduleAbbreviation)
            },
            isStackTop = commentaryVisualOnTop,
            avoidRects = commentaryKeysBelow.mapNotNull { reportedBoundsByIndex.value[it] },
            onBoundsInParentChanged = { bounds -> reportBounds(CommentaryBoundsKey, bounds) },
            modifier = Modifier.zIndex(0f),
        )
    }

    // Requests are walked in list order, so index 0 is the oldest and lowest. Each request gets z
    // 1 + index and reports its bounds under its own index.
    dictionaryRequests.forEachIndexed { index, request ->
        val isStackTop = dictionaryOnTop && index == topDictionaryIndex
        // A dictionary avoids every balloon beneath it: the commentary when it is drawn below,
        // plus all earlier dictionaries. Example: with the commentary below and three
        // dictionaries, index 2 gets keys [-1, 0, 1] and index 0 gets [-1].
        val dictionaryKeysBelow = buildList {
            if (commentaryRequest != null && !commentaryOverDictionary) add(CommentaryBoundsKey)
            addAll((0 until index))
        }
        // Only the stack-top dictionary shows its buttons beneath and receives the module quick
        // selection input; every other dictionary gets null for that input.
        val showFavoriteBelow = isStackTop && showControlButtonsUnderBalloon
        val dictionaryFavoriteLabel = stringResource(Res.string.item_favorite_dictionary_topic)
        // These rects are read from the state map during composition, so when a lower balloon
        // reports new bounds, this balloon recomposes with updated avoid rects.
        val siblingAvoidAreas = avoidAreasForIndices(dictionaryKeysBelow)

        // Dismiss is wired to onClearDictionaryArticleBalloon for every dictionary balloon alike,
        // while word activations pass the module abbreviation of this particular request.
        DictionaryArticleBalloonOverlay(
            request = request,
            loader = deps.dictionaryLoader,
            htmlBaseUrl = deps.dictionaryHtmlBaseUrl,
            scrollController = scrollController,
            snapshot = snapshot,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            contentWidthPx = contentWidthPx,
            contentScalePercentage = studyContentScalePercentage,
            contentScalePreviewPercentage = studyContentScalePreviewPercentage,
            pinchChangesContentScale = pinchChangesContentScale,
            onContentScalePreviewChanged = actions.onStudyContentScalePreviewChanged,
            onContentScaleCommitted = actions.onStudyContentScaleCommitted,
            onDismiss = actions.onClearDictionaryArticleBalloon,
            onBibleHyperlinkActivated = actions.onDictionaryArticleBalloonBibleHyperlinkActivated,
            wordActivationMode = actions.moduleHtmlWordActivationMode,
            onWordActivated = { activation ->
                actions.onModuleHtmlWordActivated(activation, request.moduleAbbreviation)
            },
            onOpenCommentaryArticle = actions.onDictionaryArticleBalloonOpenCommentaryArticle,
            onOpenDictionaryTopic = { topic, linkAnchor ->
                actions.onDictionaryArticleBalloonOpenDictionaryTopic(topic, linkAnchor)
            },
            onRestoreDictionaryArticle = actions.onDictionaryArticleBalloonRestore,
            onOpenStrongNumberUsage = actions.onDictionaryArticleBalloonOpenStrongNumberUsage,
            onDictionaryTopicLookup = actions.onDictionaryArticleBalloonDictionaryTopicLookup,
            onSearchInModules = actions.onDictionaryArticleBalloonSearchInModules,
            onSwitchToWindow = actions.onDictionaryArticleBalloonSwitchToWindow,
            moduleQuickSelectionInput =
                if (isStackTop) dictionaryModuleQuickSelectionInput else null,
            onDictionaryModuleSelected = actions.onDictionaryArticleBalloonModuleSelected,
            onSetPreferredDictionary = actions.onDictionaryArticleBalloonSetPreferredDictionary,
            onSwitchFace = actions.onDictionaryArticleBalloonSwitchFace,
            onDownloadMoreModules = actions.onDictionaryArticleBalloonDownloadMore,
            strongNumberShowingSettings = deps.strongNumberShowingSettings,
            favoriteEnabled = true,
            isFavorite = actions.isDictionaryArticleBalloonFavorite(request),
            onToggleFavorite = { actions.onToggleDictionaryArticleBalloonFavorite(request) },
            onOpenFavorites = actions.onOpenDictionaryFavorites,
            favoriteContentDescription = dictionaryFavoriteLabel,
            showControlButtonsUnderBalloon = showFavoriteBelow,
            edgeToEdgeHost = edgeToEdgeHost,
            isStackTop = isStackTop,
            avoidRects = siblingAvoidAreas,
            onBoundsInParentChanged = { bounds -> reportBounds(index, bounds) },
            modifier = Modifier.zIndex(1f + index),
        )
    }

    // Commentary-above case: the commentary is composed after every dictionary at z 100 so it
    // stays above them. It is always marked stack top and shows its control buttons underneath
    // whenever showControlButtonsUnderBalloon is set.
    if (commentaryRequest != null && commentaryOverDictionary) {
        val commentaryFavoriteLabel = stringResource(Res.string.item_favorite_commentary)
        // As the top balloon, the commentary avoids every dictionary's reported bounds. It still
        // reports under CommentaryBoundsKey, but no dictionary reads that key in this mode,
        // because dictionaryKeysBelow adds it only when the commentary is below.
        val belowKeys = dictionaryRequests.indices.toList()
        CommentaryArticleBalloonOverlay(
            request = commentaryRequest,
            loader = deps.commentaryLoader,
            htmlBaseUrl = deps.commentaryHtmlBaseUrl,
            scrollController = scrollController,
            snapshot = snapshot,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            contentWidthPx = contentWidthPx,
            contentScalePercentage = studyContentScalePercentage,
            contentScalePreviewPercentage = studyContentScalePreviewPercentage,
            pinchChangesContentScale = pinchChangesContentScale,
            onContentScalePreviewChanged = actions.onStudyContentScalePreviewChanged,
            onContentScaleCommitted = actions.onStudyContentScaleCommitted,
            onDismiss = actions.onDismissCommentaryArticleBalloon,
            ttsHighlightPlainTextRange = commentaryTtsHighlightPlainTextRange,
            onBibleHyperlinkActivated = actions.onCommentaryArticleBalloonBibleHyperlinkActivated,
            onOpenDictionaryTopic = actions.onCommentaryArticleBalloonOpenDictionaryTopic,
            onSearchInModules = actions.onCommentaryArticleBalloonSearchInModules,
            onSwitchToWindow = actions.onCommentaryArticleBalloonSwitchToWindow,
            isFavorite = actions.isCommentaryArticleBalloonFavorite(commentaryRequest),
            onToggleFavorite = { actions.onToggleCommentaryArticleBalloonFavorite(commentaryRequest) },
            onOpenFavorites = actions.onOpenCommentaryFavorites,
            favoriteContentDescription = commentaryFavoriteLabel,
            showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
            edgeToEdgeHost = edgeToEdgeHost,
            wordActivationMode = actions.moduleHtmlWordActivationMode,
            onWordActivated = { activation ->
                actions.onModuleHtmlWordActivated(activation, commentaryRequest.moduleAbbreviation)
            },
            isStackTop = true,
            avoidRects = belowKeys.mapNotNull { reportedBoundsByIndex.value[it] },
            onBoundsInParentChanged = { bounds -> reportBounds(CommentaryBoundsKey, bounds) },
            modifier = Modifier.zIndex(100f),
        )
    }
}
