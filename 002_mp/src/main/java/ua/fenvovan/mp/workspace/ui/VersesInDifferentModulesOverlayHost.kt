/*
 * Shows the verse-comparison overlay for one Bible window and stacks dictionary and commentary
 * article balloons on top of it. Profile prefs and workspace state are read from the context and
 * passed to VersesInDifferentModulesHost. Its callbacks are turned into WorkspaceUiEvent
 * dispatches through onEvent. Balloon requests come from the shared dictionaryArticleBalloonStack,
 * filtered by a host id built from the window, and every balloon event passes through a local
 * router first. The balloons of this host are cleared when the overlay leaves composition or when
 * Strong's numbers are hidden, and favorite toggles run in a scope tied to the composition.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.launch
import ua.fenvovan.mp.feature.bible.balloon.LocalBalloonLayer
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesHost
import ua.fenvovan.mp.feature.bible.comparison.VersesInDifferentModulesRequest
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonHostDependencies
import ua.fenvovan.mp.feature.dictionary.DictionaryBalloonOverlayHostId
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

@Composable
fun VersesInDifferentModulesOverlayHost(
    request: VersesInDifferentModulesRequest,
    context: WorkspaceOverlayContext,
    dismiss: () -> Unit,
) {
    val profilePrefs = context.profilePrefs
    val state = context.state
    val onEvent = context.onEvent

    // Keyed on windowId, so the id is rebuilt only when the window changes. Clearing, opening
    // topics and rendering balloons all use this same id, so they always target the same stack
    // entries.
    val balloonHostId = remember(request.windowId) {
        DictionaryBalloonOverlayHostId.forWindow(request.windowId)
    }
    // Read again on every recomposition and holds only the entries for this host, so balloons from
    // other windows never show here.
    val dictionaryArticleBalloonRequests = state.dictionaryArticleBalloonStack
        .entriesIn(balloonHostId)
    // The effect, the event router and the dismiss callback capture this value once.
    // rememberUpdatedState lets them read the latest list instead of the list from when they were
    // created.
    val currentDictionaryArticleBalloonRequests by rememberUpdatedState(dictionaryArticleBalloonRequests)
    // Collected as state so that a change to the favorites recomposes the overlay and
    // isTopicFavorite answers from fresh data.
    val favoriteDictionaryTopics by context.dependencies.favoriteItemsSession.dictionaryTopics.collectAsState()
    val favoriteScope = rememberCoroutineScope()
    // When the host id changes or the overlay is removed, the old id's balloons are cleared, so no
    // entries stay in the shared stack for a closed overlay.
    DisposableEffect(balloonHostId) {
        onDispose { onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon(balloonHostId)) }
    }
    // Hiding Strong's numbers closes any dictionary balloons left open in this overlay.
    LaunchedEffect(profilePrefs.bible.comparison.showingStrongNumbers) {
        // Runs on first composition and again each time the flag flips. When the flag is true,
        // nothing happens, and when the stack is already empty, no clear event is sent.
        if (
            !profilePrefs.bible.comparison.showingStrongNumbers &&
            currentDictionaryArticleBalloonRequests.isNotEmpty()
        ) {
            onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon(balloonHostId))
        }
    }
    // Not remembered, so it is rebuilt on each recomposition and always captures the current
    // request and host id.
    val emitDictionaryBalloonEvent: (WorkspaceUiEvent) -> Unit = { event ->
            when (event) {
                is WorkspaceUiEvent.FootnoteBibleHyperlinkActivated -> {
                    // The overlay closes first. The event's windowId is replaced with the
                    // requesting Bible window, so the link opens in that window and not in the
                    // balloon host.
                    dismiss()
                    onEvent(event.copy(windowId = request.windowId))
                }

                is WorkspaceUiEvent.CommentaryOpenArticle,
                is WorkspaceUiEvent.SwitchDictionaryArticleBalloonToWindow -> {
                    // These events are forwarded unchanged, after the overlay has been closed.
                    dismiss()
                    onEvent(event)
                }

                // Reopens the topmost balloon's word/Strong pair as a dictionary topic in this overlay.
                is WorkspaceUiEvent.AwaitWordFormsThenSwitchDictionaryBalloonFace -> {
                    // The topmost balloon is the last entry. If the stack is empty, or its word is
                    // null or blank (orEmpty makes null into ""), the event is dropped and nothing
                    // is sent.
                    val balloon = currentDictionaryArticleBalloonRequests.lastOrNull()
                    val word = balloon?.topicPairWord().orEmpty()
                    if (balloon != null && word.isNotBlank()) {
                        onEvent(
                            WorkspaceUiEvent.OpenDictionaryTopic(
                                moduleAbbreviation = word,
                                windowId = balloonHostId,
                                referenceVerseText = word,
                                topic = balloon.topicPairStrong(),
                                activation = balloon.htmlWordAnchor,
                            ),
                        )
                    }
                }

                else -> onEvent(event)
            }
        }
    // Gives the verse list inside the comparison the same appearance settings as the window given
    // by request.windowId.
    ProvideBibleVerseListAppearance(request.windowId, context) {
        val dependencies = context.dependencies
        val copyingSet = state.copyingSet
        val sharingSet = state.sharingSet
        val hostSize = context.hostSize
        VersesInDifferentModulesHost(
                dependencies = dependencies.versesInDifferentModules,
                hostSize = hostSize,
                request = request,
                profilePrefs = profilePrefs,
                bibleWindowCopyingSet = copyingSet,
                bibleWindowSharingSet = sharingSet,
                onProfilePrefsChanged = { content ->
                    onEvent(WorkspaceUiEvent.ProfilePrefsChanged(content))
                },
                onVersesSharingPreferencesChanged = { preferences, activation ->
                    onEvent(
                        WorkspaceUiEvent.VersesSharingPreferencesChanged(
                            preferences = preferences,
                            verseStrikethrough = null,
                            interactionAction = activation,
                        ),
                    )
                },
                onSelectReference = { moduleAbbreviation, reference ->
                    dismiss()
                    if (request.moduleAbbreviation != moduleAbbreviation) {
                        // Sent only when the tapped module differs from the request's. Because it
                        // is emitted before BiblePositionSelected, the module switch always comes
                        // first, and the overlay is already dismissed when either event is sent.
                        onEvent(
                            WorkspaceUiEvent.BibleModuleSelected(
                                windowId = request.windowId,
                                moduleAbbreviation = moduleAbbreviation,
                            ),
                        )
                    }
                    onEvent(
                        WorkspaceUiEvent.BiblePositionSelected(
                            windowId = request.windowId,
                            reference = reference,
                        ),
                    )
                },
                onDismissOrClearDictionaryArticleBalloons = {
                    if (currentDictionaryArticleBalloonRequests.isNotEmpty()) {
                        // A back or dismiss action first clears any open balloons, and only a
                        // second one, with no balloons left, closes the overlay.
                        onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon(balloonHostId))
                    } else {
                        dismiss()
                    }
                },
                onOpenStrongNumberShowingSettings = {
                    onEvent(WorkspaceUiEvent.PushOverlay(WorkspaceOverlay.StrongNumberShowingSettings))
                },
                onOpenDictionaryTopic = { topic, activation, referenceVerseText ->
                    onEvent(
                        WorkspaceUiEvent.OpenDictionaryTopic(
                            moduleAbbreviation = topic,
                            windowId = balloonHostId,
                            referenceVerseText = referenceVerseText,
                            topic = topic,
                            activation = activation,
                        ),
                    )
                },
            ) { content ->
                CompositionLocalProvider(LocalBalloonLayer provides null) {
                    // Balloons are drawn from this composition's request list. Their events go
                    // through emitDictionaryBalloonEvent instead of straight to onEvent, so
                    // navigation events can close the overlay or be redirected first.
                    WorkspaceAncillaryDictionaryBalloonHost(
                        hostWindowId = balloonHostId,
                        requests = dictionaryArticleBalloonRequests,
                        dependencies = ModuleHtmlArticleBalloonHostDependencies(
                            commentaryLoader = dependencies.commentaryWindow.loader,
                            dictionaryLoader = dependencies.dictionaryWindow.loader,
                            commentaryHtmlBaseUrl = dependencies.commentaryWindow.htmlBaseUrl,
                            dictionaryHtmlBaseUrl = dependencies.dictionaryWindow.htmlBaseUrl,
                            strongShowing = profilePrefs.bible.strongShowing,
                        ),
                        bodyTextSp = state.studyContentScalePercentage,
                        allowTwoFingerPinch = profilePrefs.bible.interaction.pinchChangesContentScale,
                        showBalloonNavButtons = profilePrefs.bible.balloon.showControlButtonsUnderBalloon,
                        dictionaryModuleQuickSelectionInput = context.dictionaryModuleQuickSelectionInput,
                        lexiconModuleQuickSelectionInput = context.lexiconModuleQuickSelectionInput,
                        bodyLinkActivationMode = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
                            defaultTapAction = profilePrefs.bible.interaction.bibleWindowTapAction,
                            defaultLookupTappedCellWords = profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
                        ),
                        onEvent = emitDictionaryBalloonEvent,
                        onPushOverlay = { overlay ->
                            onEvent(WorkspaceUiEvent.PushOverlay(overlay))
                        },
                        isTopicFavorite = { balloonRequest ->
                            favoriteDictionaryTopics.isFavorite(
                                balloonRequest.moduleAbbreviation,
                                balloonRequest.topic,
                            )
                        },
                        onToggleTopicFavorite = { balloonRequest ->
                            if (balloonRequest.topic.isNotBlank()) {
                                // Blank topics are ignored. The toggle runs in favoriteScope,
                                // which rememberCoroutineScope cancels when this composable leaves
                                // composition, so a pending toggle can be cut short if the overlay
                                // closes.
                                favoriteScope.launch {
                                    context.dependencies.favoriteItemsSession.toggleDictionaryTopic(
                                        moduleAbbreviation = balloonRequest.moduleAbbreviation,
                                        topic = balloonRequest.topic,
                                    )
                                }
                            }
                        },
                        content = content,
                    )
                }
            }
    }
}
