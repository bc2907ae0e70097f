package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.gesture.contentScalePinchGestures
import ua.fenvovan.mp.common.ui.gesture.workspaceContentScalePreviewLayer
import ua.fenvovan.mp.common.ui.overlay.BalloonContentReadiness
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlDocumentContent
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

/**
 * Article area of the balloon. Every MutableState parameter is owned by the caller. This function
 * writes articleCoordinates, the find match index and count, expandedToHost and
 * actionsMenuExpanded.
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
    // Remembered so each recomposition reuses one handler for the pointerInput keyed on Unit; a
    // new handler is built only when a different State object is passed. It takes the coordinate
    // holders rather than their values, so it sees the latest coordinates written by
    // onGloballyPositioned.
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
                contentScalePercentage = contentScalePercentage,
                contentScalePreviewPercentage = contentScalePreviewPercentage,
                onContentScalePreviewChanged = onContentScalePreviewChanged,
                onContentScaleCommitted = onContentScaleCommitted,
            ),
    ) {
        // Reports the content as pending for as long as isLoading is true.
        BalloonContentReadiness.ReportPending(isPending = isLoading)
        // Reading findRequest here recomposes this block when the request changes, so the document
        // gets the new request.
        val currentFindRequest = findRequest.value
        // The find callback always writes the active index and the match count together, so the
        // two values stay consistent.
        ModuleHtmlDocumentContent(
            documentHtml = documentHtml,
            htmlBaseUrl = htmlBaseUrl,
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
                    contentScalePercentage = contentScalePercentage,
                    contentScalePreviewPercentage = contentScalePreviewPercentage,
                ),
            highlightPlainTextRange = highlightPlainTextRange,
            wordActivationMode = wordActivationMode,
            onWordActivated = onWordActivated,
            onHyperlinkAnchorRelocated = onHyperlinkAnchor,
        )
        // The placeholder shows only when the HTML is empty or whitespace and there is placeholder
        // text. The Box stacks it over the document.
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
            // The positive x and y offsets of balloonContentPadding push the buttons out into the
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
                    .offset(x = balloonContentPadding, y = balloonContentPadding),
            )
        }
    }
}
