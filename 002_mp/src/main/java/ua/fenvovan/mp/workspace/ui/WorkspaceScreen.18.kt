package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.commentary.CommentaryShowMode
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BalloonUsage
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.BibleWordDictionaryTopicsFanOut
import ua.fenvovan.mp.feature.bible.window.BibleWordDictionaryWordTopicPatch
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.crossreference.CrossReferencesForVerseRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.hasShownCommentaryWindow
import ua.fenvovan.mp.workspace.model.isBibleWindowMaximized
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

// Event handlers for the bible word dictionary fan-out, dictionary and commentary balloons,
// and the favorite toggles.
@Suppress("LongMethod", "LongParameterList")
private fun bibleWordDictionaryTopicsFanOutHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (BibleWordDictionaryTopicsFanOut) -> Unit = { fanOut ->
    onEvent(
        WorkspaceUiEvent.BibleWordDictionaryTopicsFanOut(
            wordTopic = fanOut.wordTopic,
            strongTopic = fanOut.strongTopic,
            wordTargetModuleAbbreviation = fanOut.wordTargetModuleAbbreviation,
            strongTargetModuleAbbreviation = fanOut.strongTargetModuleAbbreviation,
            wordTopicsByModule = fanOut.wordTopicsByModule,
            strongTopicsByModule = fanOut.strongTopicsByModule,
            wordNeedsCatalogResolve = fanOut.wordNeedsCatalogResolve,
            strongNeedsCatalogResolve = fanOut.strongNeedsCatalogResolve,
            wordCatalogSearchMiss = fanOut.wordCatalogSearchMiss,
            strongCatalogSearchMiss = fanOut.strongCatalogSearchMiss,
            applyWordFace = fanOut.applyWordFace,
            applyStrongFace = fanOut.applyStrongFace,
            ensureTargetFace = fanOut.ensureTargetFace,
            sameModeAsPrimary = fanOut.sameModeAsPrimary,
            activationId = fanOut.activationId,
        ),
    )
}

/**
 * A patch carries only the word side; the strong-number fields of the fan-out are left as they
 * were.
 */
private fun dictionaryWordTopicPatchedHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (BibleWordDictionaryWordTopicPatch) -> Unit = { patch ->
    onEvent(
        WorkspaceUiEvent.DictionaryWordTopicPatched(
            wordTopic = patch.wordTopic,
            wordTargetModuleAbbreviation = patch.wordTargetModuleAbbreviation,
            wordCatalogSearchMiss = patch.wordCatalogSearchMiss,
            revealDictionaryFace = patch.revealDictionaryFace,
        ),
    )
}

/**
 * The ModuleHtmlWordActivated arguments are positional. Their order must stay word, left, top,
 * width, height, source module, window id.
 */
private fun moduleHtmlWordActivatedHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    state: WorkspaceScreenState,
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
): (ModuleHtmlWordActivation, String) -> Unit = { activation, sourceModuleAbbreviation ->
    // An unknown source module falls back to the open dictionary balloon, then to the commentary balloon.
    val resolvedSource =
        sourceModuleAbbreviation.ifBlank {
            // orEmpty turns a missing balloon into "", so the next ifBlank still runs; if neither
            // balloon is open, the source stays blank.
            state.dictionaryArticleBalloonRequest?.moduleAbbreviation.orEmpty()
        }.ifBlank {
            commentaryArticleBalloonRequest?.moduleAbbreviation.orEmpty()
        }
    onEvent(
        WorkspaceUiEvent.ModuleHtmlWordActivated(
            activation.word,
            activation.left,
            activation.top,
            activation.width,
            activation.height,
            resolvedSource,
            window.id,
        ),
    )
}

/**
 * Without an open commentary balloon, the link is attributed to this window.
 */
private fun footnoteBibleHyperlinkFromCommentaryHandler(
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    window: WorkspaceWindow,
    onEvent: (WorkspaceUiEvent) -> Unit,
): (BibleReference) -> Unit = { reference ->
    onEvent(
        WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(
            sourceWindowId = commentaryArticleBalloonRequest?.sourceWindowId ?: window.id,
            reference = reference,
        ),
    )
}

/**
 * The anchor comes from the balloon request captured when the handler was built, so it survives
 * the clear that is sent first. The dictionary topic then opens anchored where the commentary
 * balloon was.
 */
private fun commentaryTopicOpenedHandler(
    commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest?,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
): (String) -> Unit = { topic ->
    val balloon = commentaryArticleBalloonRequest
    onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon)
    onEvent(
        WorkspaceUiEvent.OpenDictionaryTopic(
            topic = topic,
            sourceWindowId = window.id,
            anchorWordKey = balloon?.anchorWordKey,
            anchorScrollWordLocation = balloon?.anchorScrollWordLocation,
        ),
    )
}

/**
 * The balloon is cleared before the overlay is pushed. The search starts with the balloon's module
 * preselected.
 */
private fun commentarySearchRequestedHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (CommentaryArticleBalloonRequest, String) -> Unit = { balloonRequest, findQuery ->
    onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon)
    pushOverlay(
        WorkspaceOverlay.CommentarySearch(
            sourceWindowId = balloonRequest.sourceWindowId,
            findQuery = findQuery,
            selectedModuleAbbreviation = balloonRequest.moduleAbbreviation,
        ),
    )
}

/**
 * The balloon is cleared first, so the article replaces it rather than opening beneath it.
 */
private fun commentaryOpenArticleHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (CommentaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    onEvent(WorkspaceUiEvent.ClearCommentaryArticleBalloon)
    onEvent(
        WorkspaceUiEvent.CommentaryOpenArticle(
            moduleAbbreviation = balloonRequest.moduleAbbreviation,
            reference = balloonRequest.reference,
        ),
    )
}

/**
 * Without an open dictionary balloon, the link is attributed to this window.
 */
private fun dictionaryFootnoteBibleHyperlinkHandler(
    state: WorkspaceScreenState,
    window: WorkspaceWindow,
    onEvent: (WorkspaceUiEvent) -> Unit,
): (BibleReference) -> Unit = { reference ->
    onEvent(
        WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(
            sourceWindowId = state.dictionaryArticleBalloonRequest?.sourceWindowId ?: window.id,
            reference = reference,
        ),
    )
}

/**
 * Whether to use a balloon depends on the profile setting, on whether a commentary window is
 * shown, and on whether the Bible window is maximized. A null module is passed on as "".
 */
private fun dictionaryOpenCommentaryHandler(
    state: WorkspaceScreenState,
    profilePrefs: ProfilePrefs,
    windows: List<WorkspaceWindow>,
    maximizedWindowId: String?,
    content: WorkspaceWindowContent,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
): (String?, BibleReference) -> Unit = { moduleAbbreviation, reference ->
    val dictionaryBalloon = state.dictionaryArticleBalloonRequest
    val openInBalloon =
        BalloonUsage.shouldOpenCommentaryInBalloon(
            openingInBalloonCommentary = profilePrefs.bible.balloon.openingInBalloonCommentary,
            hasShownCommentaryWindow = windows.hasShownCommentaryWindow(),
            bibleWindowMaximized = windows.isBibleWindowMaximized(maximizedWindowId),
        )
    if (openInBalloon) {
        // The new balloon reuses the dictionary balloon's anchor so it appears at the same word.
        // The cast requires this window's content to be a Bible; other content throws
        // ClassCastException.
        onEvent(
            WorkspaceUiEvent.ShowCommentaryArticleBalloonOverDictionary(
                CommentaryArticleBalloonRequest(
                    moduleAbbreviation = moduleAbbreviation.orEmpty(),
                    bibleModuleAbbreviation = (content as WorkspaceWindowContent.Bible).moduleAbbreviation,
                    reference = reference,
                    contentScalePercentage = state.studyContentScalePercentage,
                    sourceWindowId = window.id,
                    anchorWordKey = dictionaryBalloon?.anchorWordKey,
                    anchorScrollWordLocation = dictionaryBalloon?.anchorScrollWordLocation,
                ),
            ),
        )
    } else {
        // The dictionary balloon is cleared before the article opens, so no balloon is left over
        // the commentary window.
        onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
        onEvent(
            WorkspaceUiEvent.CommentaryOpenArticle(
                moduleAbbreviation = moduleAbbreviation.orEmpty(),
                reference = reference,
            ),
        )
    }
}

private fun dictionaryTopicOpenHandler(
    state: WorkspaceScreenState,
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    dependencies: WorkspaceScreenDependencies,
): (String, ModuleHtmlWordActivation?) -> Unit = { topic, linkAnchor ->
    val balloon = state.dictionaryArticleBalloonRequest
    if (linkAnchor != null) {
        // A link anchor means the tap came from module HTML. The workspace then opens the topic
        // there, defaulting to the DICTIONARY kind and an empty module when no balloon is open.
        onEvent(
            WorkspaceUiEvent.OpenDictionaryTopic(
                topic = topic,
                sourceWindowId = window.id,
                linkAnchor = linkAnchor,
                balloonModuleAbbreviation = balloon?.moduleAbbreviation.orEmpty(),
                moduleWindowKind = balloon?.moduleWindowKind ?: DictionaryWindowKind.DICTIONARY,
            ),
        )
    } else {
        (dependencies.bibleWindow.viewModelForWindow(window.id) as BibleWindowViewModel).onEvent(
            BibleWindowUiEvent.LookupDictionaryTopicFromHyperlink(
                topic = topic,
                anchorWordKey = balloon?.anchorWordKey,
                anchorScrollWordLocation = balloon?.anchorScrollWordLocation,
                balloonModuleAbbreviation = balloon?.moduleAbbreviation.orEmpty(),
                balloonWindowKind = balloon?.moduleWindowKind ?: DictionaryWindowKind.DICTIONARY,
            ),
        )
    }
}

private fun restoreDictionaryArticleBalloonHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (DictionaryArticleBalloonRequest) -> Unit = { previous ->
    onEvent(WorkspaceUiEvent.RestoreDictionaryArticleBalloon(previous))
}

/**
 * The dictionary balloon is closed before the usage overlay opens over the workspace.
 */
private fun strongNumberUsageHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (String) -> Unit = { topic ->
    onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
    pushOverlay(WorkspaceOverlay.StrongNumberUsage(topic = topic))
}

private fun dictionaryTopicLookupOverlayHandler(
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (DictionaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    pushOverlay(
        WorkspaceOverlay.DictionaryTopicLookup(
            sourceWindowId = balloonRequest.sourceWindowId,
            topic = balloonRequest.topic,
        ),
    )
}

private fun dictionarySearchOverlayHandler(
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (DictionaryArticleBalloonRequest, String) -> Unit = { balloonRequest, findQuery ->
    pushOverlay(
        WorkspaceOverlay.DictionarySearch(
            sourceWindowId = balloonRequest.sourceWindowId,
            findQuery = findQuery,
        ),
    )
}

private fun switchDictionaryBalloonToWindowHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (DictionaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    onEvent(WorkspaceUiEvent.SwitchDictionaryArticleBalloonToWindow(balloonRequest))
}

private fun dictionaryBalloonModuleSelectedHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (DictionaryWindowKind, String) -> Unit = { windowKind, abbreviation ->
    onEvent(WorkspaceUiEvent.DictionaryBalloonModuleSelected(windowKind, abbreviation))
}

private fun setPreferredDictionaryHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
): (DictionaryWindowKind, String) -> Unit = { windowKind, abbreviation ->
    onEvent(
        WorkspaceUiEvent.SetPreferredDictionary(
            windowKind = windowKind,
            moduleAbbreviation = abbreviation,
        ),
    )
}

private fun dictionaryBalloonFaceHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    dependencies: WorkspaceScreenDependencies,
): (DictionaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    if (balloonRequest.moduleWindowKind == DictionaryWindowKind.LEXICON) {
        // Lexicon lookups wait for word forms before switching face, so the event leaves the
        // balloon in place.
        onEvent(WorkspaceUiEvent.AwaitWordFormsThenSwitchDictionaryBalloonFace)
    } else {
        // For other kinds the balloon is closed, and the owning Bible window redoes the lookup
        // with the new face.
        onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
        // A blank source window id falls back to the window this handler was built for.
        val bibleWindowId = balloonRequest.sourceWindowId.ifBlank { window.id }
        (dependencies.bibleWindow.viewModelForWindow(bibleWindowId) as BibleWindowViewModel).onEvent(
            BibleWindowUiEvent.SwitchDictionaryLookupFace(balloonRequest.moduleWindowKind),
        )
    }
}

/**
 * The show mode must be derived from the hyperlink exactly as in commentaryFavoriteToggleHandler.
 * Otherwise the star would check a different key from the one the toggle writes.
 */
private fun isCommentaryFavorite(
    favoriteCommentaries: State<FavoriteItemsState<FavoriteCommentaryKey>>,
    balloonRequest: CommentaryArticleBalloonRequest,
): Boolean =
    favoriteCommentaries.value.isFavorite(
        moduleAbbreviation = balloonRequest.moduleAbbreviation,
        itemKey =
            FavoriteCommentaryKey.of(
                reference = balloonRequest.reference,
                showMode =
                    if (balloonRequest.hyperlink != null) {
                        CommentaryShowMode.CURRENT_VERSE
                    } else {
                        CommentaryShowMode.ALL_COVERING_CURRENT_VERSE
                    },
            ),
    )

private fun commentaryFavoriteToggleHandler(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
): (CommentaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    val showMode =
        if (balloonRequest.hyperlink != null) {
            // A balloon opened from a hyperlink is keyed as CURRENT_VERSE, and any other balloon
            // as ALL_COVERING_CURRENT_VERSE. This keeps the same verse favorited separately in
            // each mode.
            CommentaryShowMode.CURRENT_VERSE
        } else {
            CommentaryShowMode.ALL_COVERING_CURRENT_VERSE
        }
    val key = FavoriteCommentaryKey.of(reference = balloonRequest.reference, showMode = showMode)
    scope.launch {
        // The key is computed before launch, so the coroutine uses the request as it was when the
        // toggle was tapped.
        syncCommentaryFavorite(
            dependencies = dependencies,
            balloonRequest = balloonRequest,
            key = key,
        )
    }
}

/**
 * Dictionary favorites are keyed per module by the raw topic string.
 */
private fun isDictionaryTopicFavorite(
    favoriteDictionaryTopics: State<FavoriteItemsState<String>>,
    balloonRequest: DictionaryArticleBalloonRequest,
): Boolean =
    favoriteDictionaryTopics.value.isFavorite(
        moduleAbbreviation = balloonRequest.moduleAbbreviation,
        itemKey = balloonRequest.topic,
    )

private fun dictionaryTopicFavoriteToggleHandler(
    scope: CoroutineScope,
    dependencies: WorkspaceScreenDependencies,
): (DictionaryArticleBalloonRequest) -> Unit = { balloonRequest ->
    if (!balloonRequest.topic.isBlank()) {
        // A blank topic has no favorite key, so the toggle does nothing for it.
        scope.launch {
            syncDictionaryTopicFavorite(dependencies, balloonRequest)
        }
    }
}

/**
 * The window is focused before the overlay is pushed, so the overlay follows the window that asked
 * for it.
 */
private fun versesInDifferentModulesHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (VersesInDifferentModulesRequest) -> Unit = { request ->
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.VersesInDifferentModules(request = request))
}

/**
 * The window is focused first, as for the verses-in-modules overlay.
 */
private fun crossReferencesForVerseHandler(
    onEvent: (WorkspaceUiEvent) -> Unit,
    window: WorkspaceWindow,
    pushOverlay: (WorkspaceOverlay) -> Unit,
): (CrossReferencesForVerseRequest) -> Unit = { request ->
    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
    pushOverlay(WorkspaceOverlay.CrossReferencesForVerse(request = request))
}
