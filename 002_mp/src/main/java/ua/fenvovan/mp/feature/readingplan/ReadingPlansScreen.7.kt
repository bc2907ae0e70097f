package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SettingsSwitchRow
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_active_empty
import ua.fenvovan.mp.shared.generated.resources.reading_plans_browse_empty
import ua.fenvovan.mp.shared.generated.resources.reading_plans_download_more
import ua.fenvovan.mp.shared.generated.resources.reading_plans_show_active_only

// Lays out the browse list with its loading, empty and active-only states.
@Composable
private fun BrowseStep(
    state: ReadingPlansState,
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    val visibleRows = if (state.showActiveOnly) {
        state.browseRows.filter { it.active }
    } else {
        state.browseRows
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Placed before the state branches so the filter switch shows in every state.
        SettingsSwitchRow(
            checked = state.showActiveOnly,
            label = stringResource(Res.string.reading_plans_show_active_only),
            onCheckedChange = { checked ->
                onShowActiveOnlyChanged(onEvent, checked)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(dialogListItemPadding()),
            textStyle = MaterialTheme.typography.bodyMedium,
        )
        when {
            // The spinner shows only while loading with no rows yet. A reload over existing rows
            // keeps the list on screen.
            state.isLoading && state.browseRows.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(dialogListItemPadding()),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }

            // Checks the unfiltered rows, so the download offer appears only when no plans exist
            // at all, whatever the filter says. It must follow the loading branch, or a first load
            // in progress would read as empty.
            state.browseRows.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(dialogListItemPadding()),
                    verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                    horizontalAlignment = Alignment.Start,
                ) {
                    EmptyListMessage(text = stringResource(Res.string.reading_plans_browse_empty))
                    TextButton(
                        onClick = { onEvent(ReadingPlansUiEvent.DownloadMorePlans) },
                    ) {
                        Text(stringResource(Res.string.reading_plans_download_more))
                    }
                }
            }

            // Reached only when plans exist but the active-only filter hides all of them. The
            // switch above stays visible so the filter can be turned off.
            visibleRows.isEmpty() -> {
                EmptyListMessage(
                    text = stringResource(Res.string.reading_plans_browse_active_empty),
                    modifier = Modifier.padding(dialogListItemPadding()),
                )
            }

            else -> {
                // Remembered inside this branch, so the scroll position is lost whenever another
                // branch replaces the list, for example when the filter leaves no rows.
                val listState = rememberLazyListState()
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                        browseStepRows(visibleRows, onEvent)
                    }
                    // Drawn after the list in the same Box so it sits on top, driven by the same
                    // list state.
                    LazyListScrollBar(listState)
                }
            }
        }
    }
}
