/*
 * Wraps the workspace content with a tap watcher and two overlays: a stack of dictionary-article
 * balloons and a dictionary topic candidates popup. The balloon layer is composed only when
 * dependencies are non-null and there is at least one request. The same condition arms both the
 * pointer handler and the content tap relay, so tap-to-close works exactly while balloons are on
 * screen. Content reports its padding through a composition local into remembered state, which is
 * then handed to the balloon stack. Every balloon and popup callback ends up as a WorkspaceUiEvent
 * sent to onEvent or a WorkspaceOverlay sent to pushOverlay; no workspace state is changed here
 * directly.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.balloon.BalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.balloon.LocalBalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.window.BibleWindowHostActions
import ua.fenvovan.mp.feature.bible.window.ModuleHtmlArticleBalloonHostDependencies
import ua.fenvovan.mp.feature.dictionary.AncillaryDictionaryBalloonStackOverlay
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.LocalAncillaryBalloonContentPaddingReporter
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesHost
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.module.ModuleManagementDirection
import ua.fenvovan.mp.feature.modulehtml.LocalModuleHtmlContentTapRelay
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlContentTapRelay
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/**
 * Hosts [content] and, over it, the stacked dictionary-article balloons
 * ([AncillaryDictionaryBalloonStackOverlay]) and the dictionary topic candidates popup.
 *
 * While a balloon is shown, a clean single tap on the content closes it through the shared
 * [BalloonOutsideTapTarget]. The per-balloon [BibleWindowHostActions] are built here from [onEvent]
 * and [pushOverlay].
 */
@Composable
internal fun WorkspaceAncillaryDictionaryBalloonHost(
  hostWindowId: String,
  requests: List<DictionaryArticleBalloonRequest>,
  dependencies: ModuleHtmlArticleBalloonHostDependencies?,
  studyContentScalePercentage: Int,
  studyContentScalePreviewPercentage: Int? = null,
  pinchChangesContentScale: Boolean = true,
  showControlButtonsUnderBalloon: Boolean = false,
  dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput? = null,
  wordActivationMode: ModuleHtmlWordActivationMode,
  onEvent: (WorkspaceUiEvent) -> Unit,
  pushOverlay: (WorkspaceOverlay) -> Unit,
  isDictionaryFavorite: (DictionaryArticleBalloonRequest) -> Boolean,
  onToggleDictionaryFavorite: (DictionaryArticleBalloonRequest) -> Unit,
  topicCandidatesOverlayId: String? = null,
  topicCandidatesRequest: DictionaryTopicCandidatesRequest? = null,
  controlPanelPlacement: ControlPanelPlacement = ControlPanelPlacement.BOTTOM,
  hostWidthPx: Int = 0,
  hostHeightPx: Int = 0,
  content: @Composable () -> Unit,
) {
  // Read once during composition and used at the bottom to convert the host pixel sizes into dp
  // limits for the candidates popup.
  val density = LocalDensity.current
  // Starts at zero until content reports a value; each report recomposes the balloon stack, which
  // receives this padding.
  var contentPadding by remember { mutableStateOf(PaddingValues(0.dp)) }
  // Remembered so the provided composition local keeps one lambda identity across recompositions;
  // a fresh lambda each time would give the local a new value and recompose every reader.
  val reportContentPadding = remember { { padding: PaddingValues -> contentPadding = padding } }
  // One instance is shared by the pointer handler, the content tap relay and the balloon stack, so
  // all tap paths reach the same target.
  val balloonOutsideTapTarget = remember { BalloonOutsideTapTarget() }
  // Matches the condition that composes the balloon stack below.
  val balloonShown = dependencies != null && requests.isNotEmpty()
  val contentTapRelay = remember { ModuleHtmlContentTapRelay() }
  // Runs after each successful composition, so the relay fields are written only once the current
  // composition has been applied, not during it.
  SideEffect {
    contentTapRelay.tapsCloseBalloon = balloonShown
    // Content taps reported through the relay go to the same target as the pointer path below.
    contentTapRelay.onContentTap = { balloonOutsideTapTarget.dispatch() }
  }
  // Watch pointer events on the content in the Initial pass; a clean single tap (no multi-touch, no
  // drag past touch slop) on content without a tap-reporting host closes the balloon. Content with
  // such a host closes it through its own tap report instead.
  val handler = remember(balloonShown, contentTapRelay, balloonOutsideTapTarget) {
    // Rebuilt when balloonShown changes; while no balloon is shown, the handler body does nothing
    // and no gestures are watched.
    PointerInputEventHandler {
      if (balloonShown) {
        awaitEachGesture {
          // The Initial pass runs from parent to child, so this sees the down before any child,
          // and requireUnconsumed = false keeps taps that start on interactive content.
          val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
          // Holds the ids of pointers that are currently down; the gesture ends when the set
          // becomes empty.
          val pressedIds = mutableSetOf(down.id)
          var multiTouch = false
          var movedPastTouchSlop = false
          while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            event.changes.forEach { change ->
              if (change.pressed) pressedIds.add(change.id) else pressedIds.remove(change.id)
              // Measured from the first down position for every pointer, and the flag never
              // resets. For example, with a slop of 18 px, a finger that drifts 20 px and comes
              // back still counts as moved.
              if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) movedPastTouchSlop = true
            }
            // Once two pointers are down together, the flag stays true for the rest of the
            // gesture, so a pinch that ends with one finger lifting last is not treated as a tap.
            if (pressedIds.size >= 2) multiTouch = true
            // Every pointer has been released, so this is the end of the gesture.
            if (pressedIds.isEmpty()) {
              // The relay's tap-reporting flag is read at release time, not at the down.
              if (!multiTouch && !movedPastTouchSlop && !contentTapRelay.hasTapReportingHost) {
                // Consuming the release in the Initial pass means descendants that check
                // consumption ignore it, so the closing tap does not also activate what lies under
                // it.
                event.changes.forEach { it.consume() }
                balloonOutsideTapTarget.dispatch()
              }
              // Also breaks when the checks fail, so a drag or pinch ends the gesture without
              // closing anything; awaitEachGesture then waits for the next down.
              break
            }
          }
        }
      }
    }
  }
  // Children stack in order: content first, then the balloon stack, then the candidates anchor on
  // top.
  Box(modifier = Modifier.fillMaxSize()) {
    // Both keys restart the pointer coroutine whenever balloonShown flips or the handler is
    // rebuilt.
    Box(modifier = Modifier.fillMaxSize().pointerInput(balloonShown, handler)) {
      // Provide the balloon content padding reporter and the content tap relay to the content.
      CompositionLocalProvider(
        LocalAncillaryBalloonContentPaddingReporter provides reportContentPadding,
        LocalModuleHtmlContentTapRelay provides contentTapRelay,
      ) { content() }
    }
    // Inside this block dependencies is smart-cast to non-null.
    if (dependencies != null && requests.isNotEmpty()) {
      // rememberUpdatedState lets the remembered actions read the latest balloon stack.
      val currentRequests = rememberUpdatedState(requests)
      // requests is not among the keys, so pushing or popping balloons keeps the same actions
      // object. Only a change in the host window, callbacks or activation mode rebuilds it.
      val actions = remember(
        hostWindowId, onEvent, pushOverlay, wordActivationMode,
        isDictionaryFavorite, onToggleDictionaryFavorite,
      ) {
        BibleWindowHostActions(
          onClearDictionaryArticleBalloon = { onEvent(WorkspaceUiEvent.PopDictionaryArticleBalloon) },
          onClearDictionaryArticleBalloonStack = { onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon) },
          onModuleHtmlWordActivated = { activation, sourceModuleAbbreviation ->
            onEvent(
              WorkspaceUiEvent.ModuleHtmlWordActivated(
                word = activation.word,
                left = activation.left,
                top = activation.top,
                width = activation.width,
                height = activation.height,
                sourceModuleAbbreviation = sourceModuleAbbreviation,
                preferredWindowId = hostWindowId,
              ),
            )
          },
          moduleHtmlWordActivationMode = wordActivationMode,
          onDictionaryArticleBalloonBibleHyperlinkActivated = { reference ->
            onEvent(WorkspaceUiEvent.FootnoteBibleHyperlinkActivated(hostWindowId, reference))
          },
          // A commentary link inside a balloon closes the balloon stack and opens the commentary article.
          onDictionaryArticleBalloonOpenCommentaryArticle = { moduleAbbreviation, reference ->
            onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
            onEvent(WorkspaceUiEvent.CommentaryOpenArticle(moduleAbbreviation, reference))
          },
          // A dictionary topic link inside a balloon; with a link anchor it opens in the module of the
          // topmost balloon.
          onDictionaryArticleBalloonOpenDictionaryTopic = { topic, linkAnchor ->
            val balloon = currentRequests.value.lastOrNull()
            if (linkAnchor != null && balloon != null) {
              // lastOrNull is the topmost balloon. For example, with a stack of a balloon in
              // module X under one in module Y, the topic opens at the link anchor with module Y.
              onEvent(
                WorkspaceUiEvent.OpenDictionaryTopic(
                  topic = topic,
                  preferredWindowId = hostWindowId,
                  stackBalloonAt = linkAnchor,
                  balloonModuleAbbreviation = balloon.moduleAbbreviation,
                  balloonModuleWindowKind = balloon.moduleWindowKind,
                ),
              )
            } else {
              // Taken when there is no anchor or the stack was empty at the time of the call; the
              // topic opens plainly for the host window.
              onEvent(WorkspaceUiEvent.OpenDictionaryTopic(topic = topic, preferredWindowId = hostWindowId))
            }
          },
          onDictionaryArticleBalloonRestore = { previous ->
            onEvent(WorkspaceUiEvent.RestoreDictionaryArticleBalloon(previous))
          },
          // A Strong's topic closes the balloon stack, then opens the Strong's number usage overlay.
          onDictionaryArticleBalloonOpenStrongNumberUsage = { topic ->
            onEvent(WorkspaceUiEvent.ClearDictionaryArticleBalloon)
            pushOverlay(WorkspaceOverlay.StrongNumberUsage(topic))
          },
          onDictionaryArticleBalloonDictionaryTopicLookup = { balloonRequest ->
            pushOverlay(WorkspaceOverlay.DictionaryTopicLookup(balloonRequest.sourceWindowId, balloonRequest.topic))
          },
          onDictionaryArticleBalloonSearchInModules = { balloonRequest, findQuery ->
            pushOverlay(WorkspaceOverlay.DictionarySearch(balloonRequest.sourceWindowId, findQuery))
          },
          onDictionaryArticleBalloonSwitchToWindow = { balloonRequest ->
            onEvent(WorkspaceUiEvent.SwitchDictionaryArticleBalloonToWindow(balloonRequest))
          },
          onDictionaryArticleBalloonModuleSelected = { windowKind, abbreviation ->
            onEvent(WorkspaceUiEvent.DictionaryBalloonModuleSelected(windowKind, abbreviation))
          },
          onDictionaryArticleBalloonSetPreferredDictionary = { windowKind, abbreviation ->
            onEvent(WorkspaceUiEvent.SetPreferredDictionary(windowKind, abbreviation))
          },
          // Query face change inside a balloon: a Lexicon balloon waits for word forms and switches its
          // face in place; other dictionaries look the topic pair up again.
          onDictionaryArticleBalloonSwitchFace = { balloonRequest ->
            if (balloonRequest.moduleWindowKind == DictionaryWindowKind.LEXICON) {
              // Sends a single event with no payload; the balloon request itself is not passed on.
              onEvent(WorkspaceUiEvent.AwaitWordFormsThenSwitchDictionaryBalloonFace)
            } else {
              // Falls back to the balloon topic when the pair word is blank.
              val exact = balloonRequest.topicPairWord()
              // For example, a pair word of null or "  " looks up balloonRequest.topic, while
              // "logos" looks up "logos".
              val strongsLookup = if (exact.isNullOrBlank()) balloonRequest.topic else exact
              // Passed on unchanged as the Strong's topic alongside the exact word.
              val strongNumber = balloonRequest.topicPairStrong()
              onEvent(
                WorkspaceUiEvent.OpenDictionaryTopic(
                  topic = strongsLookup,
                  preferredWindowId = hostWindowId,
                  wordTopic = exact,
                  strongTopic = strongNumber,
                ),
              )
            }
          },
          onDictionaryArticleBalloonDownloadMore = {
            pushOverlay(WorkspaceOverlay.ModuleManagement(ModuleKind.DICTIONARY, ModuleManagementDirection.MODULES))
          },
          isDictionaryArticleBalloonFavorite = isDictionaryFavorite,
          onToggleDictionaryArticleBalloonFavorite = onToggleDictionaryFavorite,
          onOpenDictionaryFavorites = {
            pushOverlay(WorkspaceOverlay.FavoriteItems(FavoriteKind.DICTIONARY_TOPICS))
          },
        )
      }
      // Share the outside-tap target with the balloon stack.
      CompositionLocalProvider(LocalBalloonOutsideTapTarget provides balloonOutsideTapTarget) {
        // Receives the padding reported by the content, so balloons lay out against the content's
        // current padding.
        AncillaryDictionaryBalloonStackOverlay(
          requests = requests,
          dependencies = dependencies,
          actions = actions,
          studyContentScalePercentage = studyContentScalePercentage,
          studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
          pinchChangesContentScale = pinchChangesContentScale,
          showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
          dictionaryModuleQuickSelectionInput = dictionaryModuleQuickSelectionInput,
          contentPadding = contentPadding,
        )
      }
    }
    // The popup needs both values; if either is missing, nothing is composed.
    if (topicCandidatesRequest != null && topicCandidatesOverlayId != null) {
      // Uses integer math after clamping the width to at least 1. A width of 1080 px gives 720 px,
      // while the default 0 becomes 1 and then 1 * 2 / 3 = 0 px.
      val maxPopupWidth = with(density) { (hostWidthPx.coerceAtLeast(1) * 2 / 3).toDp() }
      // A height of 0 becomes 1 px, so the limit is never zero.
      val maxPopupHeight = with(density) { hostHeightPx.coerceAtLeast(1).toDp() }
      // Places the anchor at the end corner on the same edge as the control panel.
      val controlBarAlign = when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> Alignment.TopEnd
        ControlPanelPlacement.BOTTOM -> Alignment.BottomEnd
      }
      // A 28 dp wide box of control-bar height acts as the anchor; the candidates host is composed
      // inside it.
      Box(
        modifier = Modifier
          .align(controlBarAlign)
          .height(windowControlsHeightDp())
          .width(28.dp),
      ) {
        // Remembered on onEvent and the overlay id so the popup keeps a stable callback between
        // recompositions.
        val onDismissCandidates = remember(onEvent, topicCandidatesOverlayId) {
          { onEvent(WorkspaceUiEvent.DismissOverlay(topicCandidatesOverlayId)) }
        }
        // The request is a key because the lambda reads its anchor and balloon-stack fields.
        val onSelectCandidate = remember(onEvent, topicCandidatesOverlayId, hostWindowId, topicCandidatesRequest) {
          { moduleAbbreviation: String, topic: String, moduleExplicitlySelected: Boolean ->
            onEvent(WorkspaceUiEvent.DismissOverlay(topicCandidatesOverlayId))
            // The preferred dictionary is auto-marked only when the user picked the module
            // explicitly.
            if (moduleExplicitlySelected) {
              onEvent(WorkspaceUiEvent.AutoMarkPreferredDictionary(moduleAbbreviation, true))
            }
            // Sent after the dismiss and the optional mark, so the overlay is closed before the
            // result opens.
            onEvent(
              WorkspaceUiEvent.DictionaryOpenSearchResult(
                moduleAbbreviation = moduleAbbreviation,
                topic = topic,
                preferredWindowId = hostWindowId,
                htmlWordAnchor = topicCandidatesRequest.htmlWordAnchor,
                pushAncillaryHtmlBalloonStack = topicCandidatesRequest.pushAncillaryHtmlBalloonStack,
              ),
            )
          }
        }
        // Receives the pixel-derived size limits and the panel placement so the popup fits within
        // the host.
        DictionaryTopicCandidatesHost(
          request = topicCandidatesRequest,
          onDismiss = onDismissCandidates,
          onOpenDictionaryTopic = onSelectCandidate,
          maxWidth = maxPopupWidth,
          maxHeight = maxPopupHeight,
          controlPanelPlacement = controlPanelPlacement,
        )
      }
    }
  }
}
