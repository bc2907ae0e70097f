package ua.fenvovan.mp.feature.dictionary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicAbbreviationHeaderHtml
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.module.ModuleWindowKind
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

// Handlers that the dictionary article balloon overlay passes to its host layout and balloon content.

private fun onHostCoordinatesPositioned(
    hostCoordinates: MutableState<LayoutCoordinates?>,
    coordinates: LayoutCoordinates,
) {
    hostCoordinates.value = coordinates
}

// A dismiss request first collapses an open module selection; only otherwise it closes the balloon.
private fun onBalloonDismissRequested(
    history: ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>,
    onDismiss: () -> Unit,
    moduleSelectionExpanded: MutableState<Boolean>,
    canGoBack: MutableState<Boolean>,
) {
    // While the module selection is open, dismiss only collapses it and keeps the balloon and its
    // history.
    if (moduleSelectionExpanded.value) {
        moduleSelectionExpanded.value = false
    } else {
        history.clear()
        canGoBack.value = false
        onDismiss()
    }
}

/**
 * This mirrors the dismiss handling but hands off to onSystemBack.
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

private fun onHtmlHyperlinkActivated(
    scope: CoroutineScope,
    onSetPreferredDictionary: (ModuleWindowKind, String) -> Unit,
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
    href: String,
) {
    if (DictionaryTopicAbbreviationHeaderHtml.isCurrentDictionarySelectionHref(href)) {
        showAllDownloaded.value = false
        moduleSelectionDismissEnabled.value = false
        // Opens the module selection; dismissal is enabled again afterwards.
        scope.launch {
            moduleSelectionExpanded.value = true
            // Dismissal stays disabled until the coroutine resumes after yield, so the selection
            // cannot be dismissed before it has been shown.
            yield()
            moduleSelectionDismissEnabled.value = true
        }
        return
    }
    if (DictionaryTopicAbbreviationHeaderHtml.isPreferredDictionaryHref(href)) {
        onSetPreferredDictionary(request.moduleWindowKind, selectedAbbreviation)
        return
    }
    when (val action = resolveHtmlContentHyperlinkAction(href, null)) {
        is HtmlContentHyperlinkAction.NavigateBible -> {
            // Leaving for another view drops the balloon history, so back is disabled.
            history.clear()
            canGoBack.value = false
            onBibleHyperlinkActivated(action.reference)
        }
        is HtmlContentHyperlinkAction.OpenCommentary -> {
            history.clear()
            canGoBack.value = false
            onOpenCommentaryArticle(action.moduleAbbreviation, action.reference)
        }
        is HtmlContentHyperlinkAction.OpenDictionary -> {
            val topic = action.topic
            // A stacked balloon is used only when dictionaryLinkOpensStackedBalloon allows it,
            // given the request's anchor and whether a word key or scroll location exists.
            val linkAnchor = if (
                dictionaryLinkOpensStackedBalloon(
                    request.htmlWordAnchor,
                    anchorWordKey != null || anchorScrollWordLocation != null,
                )
            ) {
                // The anchor falls back in order: the last tapped link, retargeted to this topic;
                // then one derived from the last pointer position and host coordinates; then the
                // request's own word anchor.
                tappedLinkAnchor.value?.copy(topic)
                    ?: dictionaryHyperlinkAnchorInWindow(topic, lastPointerInParent.value, hostCoordinates.value)
                    ?: request.htmlWordAnchor
            } else {
                null
            }
            // An anchored link opens a stacked balloon; otherwise the topic replaces the article in place.
            if (linkAnchor != null) {
                onOpenDictionaryTopic(topic, linkAnchor)
                return
            }
            // The current request is pushed before navigating so onRestoreRequested can return to
            // it, and expectRequestChange marks the coming request change as caused here.
            history.push(request)
            canGoBack.value = true
            expectRequestChange.value = true
            onOpenDictionaryTopic(topic, null)
        }
        is HtmlContentHyperlinkAction.OpenStrongNumberUsage -> {
            val strongNumber = action.strongNumber
            history.clear()
            canGoBack.value = false
            scope.launch {
                onOpenStrongNumberUsage(strongNumber)
            }
        }
        // External and unsupported links are ignored.
        is HtmlContentHyperlinkAction.OpenExternal -> Unit
        is HtmlContentHyperlinkAction.Unsupported -> Unit
    }
}

private fun onLinkAnchorTapped(
    tappedLinkAnchor: MutableState<ModuleHtmlWordActivation?>,
    activation: ModuleHtmlWordActivation,
) {
    tappedLinkAnchor.value = activation
}

private fun onBalloonBoundsChanged(
    onBoundsInParentChanged: (Rect) -> Unit,
    balloonBounds: MutableState<Rect>,
    rect: Rect,
) {
    // Bounds are stored locally before the parent is notified.
    balloonBounds.value = rect
    onBoundsInParentChanged(rect)
}

private fun onRestoreRequested(
    history: ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>,
    onRestoreDictionaryArticle: (DictionaryArticleBalloonRequest) -> Unit,
    canGoBack: MutableState<Boolean>,
    expectRequestChange: MutableState<Boolean>,
) {
    // An empty history gives null and makes back a no-op.
    val previous = history.pop() ?: return
    // Back stays enabled while earlier articles remain, so it is not simply reset to false.
    canGoBack.value = history.canGoBack
    expectRequestChange.value = true
    onRestoreDictionaryArticle(previous)
}

private fun onSearchInModulesClicked(
    onSearchInModules: (DictionaryArticleBalloonRequest, String) -> Unit,
    request: DictionaryArticleBalloonRequest,
    findQuery: String,
) {
    onSearchInModules(request, findQuery)
}

private fun onSwitchToWindowRequested(
    history: ModuleHtmlArticleBalloonHistory<DictionaryArticleBalloonRequest>,
    onSwitchToWindow: (DictionaryArticleBalloonRequest) -> Unit,
    request: DictionaryArticleBalloonRequest,
    canGoBack: MutableState<Boolean>,
) {
    // Switching to a window ends balloon navigation, so history is cleared first.
    history.clear()
    canGoBack.value = false
    onSwitchToWindow(request)
}

private fun onSwitchFaceClicked(
    notifySwitchFace: (DictionaryArticleBalloonRequest) -> Unit,
    request: DictionaryArticleBalloonRequest,
    expectRequestChange: MutableState<Boolean>,
) {
    // The flag is set before notifying, so it is already true when the request changes.
    expectRequestChange.value = true
    notifySwitchFace(request)
}

private fun onPointerInParent(
    lastPointerInParent: MutableState<Offset>,
    tappedLinkAnchor: MutableState<ModuleHtmlWordActivation?>,
    pointer: Offset,
) {
    lastPointerInParent.value = pointer
    // Any new pointer clears the tapped anchor, so a link only reuses an activation reported after
    // the latest pointer.
    tappedLinkAnchor.value = null
}
