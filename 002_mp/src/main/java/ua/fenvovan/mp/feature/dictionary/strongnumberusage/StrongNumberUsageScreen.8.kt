package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlDocumentContent
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.strong_number_usage_empty

/**
 * Lays out the content of the constraints box: the optional summary pane (at most 35% of
 * the available height), the toolbar row, and the usage list with its loading and empty states.
 */
@Composable
private fun BoxWithConstraintsScope.StrongNumberUsageContent(
    showingSummaryPane: Boolean,
    state: StrongNumberUsageState,
    htmlBaseUrl: String,
    horizontalPadding: Dp,
    onEvent: (StrongNumberUsageEvent) -> Unit,
    wordActivationMode: ModuleHtmlWordActivationMode,
    onWordActivated: (String) -> Unit,
    hasSelection: Boolean,
    selectedCount: Int,
    colors: InterfaceStyleColors,
) {
    // The cap comes from the constraints box height, e.g. 800dp available gives a summary of at
    // most 280dp.
    val summaryMaxHeight = maxHeight * 0.35f
    Column(modifier = Modifier.fillMaxSize()) {
        if (showingSummaryPane) {
            // Keying on the summary HTML makes Compose discard and rebuild the document view
            // whenever the HTML changes, so no remembered state from the previous summary carries
            // over.
            key(state.summaryDocumentHtml) {
                ModuleHtmlDocumentContent(
                    state.summaryDocumentHtml,
                    htmlBaseUrl,
                    Modifier
                        .heightIn(max = summaryMaxHeight)
                        .fillMaxWidth()
                        .padding(horizontal = horizontalPadding),
                    { href -> summaryHrefClicked(onEvent, href) },
                    wordActivationMode = wordActivationMode,
                    onWordActivated = onWordActivated,
                )
            }
        }
        UsageToolbarRow(
            modifier = Modifier.padding(horizontal = horizontalPadding),
            header = { summaryHeaderContent(state, selectedCount, onEvent) },
            selection = if (hasSelection) {
                { selectionToolbarContent(onEvent, colors) }
            } else {
                null
            },
            title = { toolbarTitleContent(state, hasSelection, selectedCount, colors) },
            actions = { toolbarActionsContent(onEvent, state, colors) },
        )
        // The weight gives the list whatever height the summary and toolbar leave.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The spinner shows only while loading with no items yet; once items exist, a reload
            // keeps the current list on screen instead of blanking it.
            if (state.loading && state.items.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (state.items.isEmpty()) {
                EmptyListMessage(
                    stringResource(Res.string.strong_number_usage_empty),
                    Modifier
                        .align(Alignment.Center)
                        .padding(UiDimensions.spaceLg),
                )
            } else {
                // This list state is remembered only inside this branch, so the scroll position is
                // lost whenever the list empties and the branch leaves composition.
                val listState = rememberLazyListState()
                Box(modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = UiDimensions.spaceMd),
                    ) {
                        usageListContent(state, onEvent, this)
                    }
                    // Drawn after the LazyColumn in the same Box, so it overlays the list and
                    // follows the shared list state.
                    LazyListScrollBar(listState)
                }
            }
        }
    }
}
