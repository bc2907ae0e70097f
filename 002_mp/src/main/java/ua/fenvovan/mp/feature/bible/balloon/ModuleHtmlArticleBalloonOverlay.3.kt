package ua.fenvovan.mp.feature.bible.balloon

import android.webkit.WebView
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlFindAction
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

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
    findRequest: MutableState<Any?>,
    findRuntime: MutableState<ModuleHtmlFindRuntime?>,
    findMatchCount: MutableState<Int>,
    findActiveMatchIndex: MutableState<Int>,
    onModuleHtmlWordActivation: ((ModuleHtmlWordActivation) -> Unit)?,
    htmlWordAnchor: ModuleHtmlWordActivation?,
    hostCoordinates: MutableState<LayoutCoordinates?>,
    onHtmlMetricsChanged: (ModuleHtmlContentMetrics) -> Unit,
    onHtmlWebViewCreated: (WebView) -> Unit,
) {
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
    // Total and active match positions reported by the sections are copied into the find state.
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
 * Builds the next find request with match case and whole word both off.
 */
private fun issueFind(
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<Any?>,
    action: ModuleHtmlFindAction,
    query: String?,
) {
    // The id is bumped before the request is built, so every request is distinct even when action
    // and query repeat (two NEXT presses with query "a" carry ids 4 and 5), letting a repeat be
    // seen as a new request.
    findRequestId.longValue += 1L
    findRequest.value = createFindRequest(
        requestId = findRequestId.longValue,
        action = action,
        query = query,
        matchCaseDefault = false,
        wholeWordDefault = false,
    )
}

private fun openFindInText(
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findRequestId: MutableLongState,
    findRequest: MutableState<Any?>,
) {
    findOpen.value = true
    // Re-sends the current query as SET_TEXT under a new id, so the same text is searched again.
    issueFind(findQuery, findRequestId, findRequest, ModuleHtmlFindAction.SET_TEXT, findQuery.value)
}

private fun closeFindInText(
    findOpen: MutableState<Boolean>,
    findQuery: MutableState<String>,
    findQueryDebounceJob: MutableState<Job?>,
    findRequestId: MutableLongState,
    findRequest: MutableState<Any?>,
    findMatchCount: MutableState<Int>,
    findActiveMatchIndex: MutableState<Int>,
) {
    // The CLEAR goes out first, with its own new id, so the highlight is removed before the query
    // and counters are reset.
    findRuntimeClearSelection(findRequestId, findRequest)
    findQuery.value = ""
    // A pending debounce job is cancelled and dropped so it cannot run after find is closed.
    findQueryDebounceJob.value?.cancel()
    findQueryDebounceJob.value = null
    findOpen.value = false
    findMatchCount.value = 0
    // -1 marks that no match is active, matching a count of 0.
    findActiveMatchIndex.value = -1
}

// Clears the current find highlight by issuing a CLEAR request.
private fun findRuntimeClearSelection(
    findRequestId: MutableLongState,
    findRequest: MutableState<Any?>,
) {
    // issueFind never reads findQuery, so a throwaway state is enough here.
    issueFind(
        findQuery = mutableStateOf(""),
        findRequestId = findRequestId,
        findRequest = findRequest,
        action = ModuleHtmlFindAction.CLEAR,
        query = "",
    )
}
