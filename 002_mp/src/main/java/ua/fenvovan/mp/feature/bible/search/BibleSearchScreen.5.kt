package ua.fenvovan.mp.feature.bible.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogHelpIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_title
import ua.fenvovan.mp.shared.generated.resources.dialog_close

/**
 * Stateless: everything comes from uiState, and every user action goes out through the callbacks.
 */
@Composable
fun BibleSearchScreen(
    uiState: BibleSearchUiState,
    onOpenPassage: (String, Int, BibleSearchOrigin) -> Unit,
    onEvent: (BibleSearchUiEvent) -> Unit,
    onOpenHelp: () -> Unit,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {}
) {
    // Callbacks below are remembered with onEvent as a key (and onDismiss for close). When a
    // uiState change recomposes the dialog, the same lambda instances are reused unless a key
    // changes. The compact and expanded slots wire BibleSearchResultsList the same way;
    // BibleSearchResultsLayout decides which slot to show. The footer gets the plain onDismiss and
    // onEvent, not the title's cancel-then-dismiss lambda.
    TaskDialog(
        modifier = modifier,
        title = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.bible_search_title),
                // Closing the dialog also cancels a search that is still running.
                onClose = remember(onEvent, onDismiss) {
                    {
                        // Cancel is sent before onDismiss, so the search handler receives it while
                        // this dialog is still composed.
                        onEvent(BibleSearchUiEvent.CancelSearch)
                        onDismiss()
                    }
                },
                closeContentDescription = stringResource(Res.string.dialog_close),
                actions = { TaskDialogHelpIconButton(onOpenHelp) },
                contentPadding = dialogTitleHeaderPadding(bottom = 0.dp)
            )
        },
        resultsContent = {
            BibleSearchResultsLayout(
                uiState = uiState,
                compactResults = {
                    BibleSearchResultsList(
                        uiState = uiState,
                        onOpenPassage = onOpenPassage,
                        onScrollIndexChanged = remember(onEvent) {
                            { onEvent(BibleSearchUiEvent.ScrollIndexChanged(it)) }
                        },
                        onResultItemAction = remember(onEvent) {
                            { index: Int, selectionAction: Boolean?, useCurrentModule: Boolean ->
                                onEvent(BibleSearchUiEvent.ResultItemAction(index, selectionAction, useCurrentModule))
                            }
                        }
                    )
                },
                expandedResults = {
                    BibleSearchResultsList(
                        uiState = uiState,
                        onOpenPassage = onOpenPassage,
                        onScrollIndexChanged = remember(onEvent) {
                            { onEvent(BibleSearchUiEvent.ScrollIndexChanged(it)) }
                        },
                        onResultItemAction = remember(onEvent) {
                            { index: Int, selectionAction: Boolean?, useCurrentModule: Boolean ->
                                onEvent(BibleSearchUiEvent.ResultItemAction(index, selectionAction, useCurrentModule))
                            }
                        }
                    )
                }
            )
        },
        footer = {
            BibleSearchActionButtons(
                uiState = uiState,
                onEvent = onEvent,
                onOpenHelp = onOpenHelp,
                onDismiss = onDismiss
            )
        }
    )
}
