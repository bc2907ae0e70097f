package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.feature.bible.actionmode.dropdownAnchorPosition
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel
import ua.fenvovan.mp.feature.bible.window.BibleWordLookupActionMenu
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.module.languageCodeDisplayName
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayEntry

/**
 * Passing no fallback code means only the given code is used for the name.
 */
private fun languageDisplayName(
    code: String,
    bibleTtsDisplayLanguage: String,
    bibleTtsUnspecifiedLanguage: String,
): String =
    languageCodeDisplayName(
        languageCode = code,
        bibleTtsDisplayLanguage = bibleTtsDisplayLanguage,
        fallbackLanguageCode = null,
        bibleTtsUnspecifiedLanguage = bibleTtsUnspecifiedLanguage,
    )

private fun selectTtsEngine(
    bibleTtsViewModel: BibleWindowViewModel,
    engineId: String,
) {
    bibleTtsViewModel.onEvent(BibleWindowUiEvent.SelectTtsEngine(engineId))
}

private fun selectTtsVoice(
    bibleTtsViewModel: BibleWindowViewModel,
    voiceId: String,
) {
    bibleTtsViewModel.onEvent(BibleWindowUiEvent.SelectTtsVoice(voiceId))
}

@Composable
private fun NavigationHistoryPopup(
    navigationHistoryPopupItems: List<String>,
    navigationHistoryPopupHighlightIndex: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    navigationHistoryPopupHasCopyItem: Boolean,
    formatNavigationHistoryForCopy: (String) -> String?,
    activeWindow: WorkspaceWindow,
    dependencies: WorkspaceScreenDependencies,
) {
    val onDismissRequest = remember(onEvent) {
        { onEvent(WorkspaceUiEvent.CloseNavigationHistory) }
    }
    // Every captured value is a remember key, so the click handler never acts on a stale active
    // window or formatter.
    val onItemClick = remember(
        navigationHistoryPopupHasCopyItem,
        formatNavigationHistoryForCopy,
        activeWindow,
        dependencies,
        onEvent,
    ) {
        { clickedIndex: Int ->
            // Item 1 is the "copy" entry when the popup offers one.
            if (clickedIndex == 1 && navigationHistoryPopupHasCopyItem) {
                // When the formatter returns null nothing is copied, but the popup still closes.
                formatNavigationHistoryForCopy(activeWindow.id)?.let { text ->
                    dependencies.clipboard.copyText(text)
                }
                onEvent(WorkspaceUiEvent.CloseNavigationHistory)
            } else {
                // Any other index, including 1 when there is no copy entry, is forwarded with the
                // active window's id.
                onEvent(WorkspaceUiEvent.NavigationHistoryPopupItemSelected(windowId = activeWindow.id, itemIndex = clickedIndex))
            }
        }
    }

    WorkspaceNavigationHistoryMenu(
        items = navigationHistoryPopupItems,
        highlightIndex = navigationHistoryPopupHighlightIndex,
        onDismissRequest = onDismissRequest,
        onItemClick = onItemClick,
    )
}

/**
 * Bounds are only rounded, not scaled by density; for example left 10.4 and top 20.6 give
 * IntOffset(10, 21).
 */
private fun Density.popupOffset(bounds: Rect) =
    IntOffset(
        x = bounds.left.roundToInt(),
        y = bounds.top.roundToInt(),
    )

@Composable
private fun WordLookupMenu(
    profilePrefs: ProfilePrefs,
    onEvent: (WorkspaceUiEvent) -> Unit,
    wordLookupMenuOpen: MutableState<Boolean>,
    wordLookupMenuWindowId: MutableState<String?>,
    wordLookupMenuAnchorButtonId: MutableState<String?>,
) {
    // Only the hyperlink word action is replaced; the rest of the prefs are copied from the
    // current profilePrefs, which is why it is a remember key.
    val onActionSelected =
        remember(onEvent, profilePrefs) {
            { action: BibleWordAction ->
                onEvent(
                    WorkspaceUiEvent.ProfilePrefsChanged(
                        profilePrefs.copy(
                            bible = profilePrefs.bible.copy(
                                interaction = profilePrefs.bible.interaction.copy(
                                    bibleWordActions = profilePrefs.bible.interaction.bibleWordActions.copy(
                                        hyperlink = action,
                                    ),
                                ),
                            ),
                        ),
                    ),
                )
            }
        }
    val onDismiss =
        remember(wordLookupMenuOpen, wordLookupMenuWindowId, wordLookupMenuAnchorButtonId) {
            {
                // All three states are cleared together so no window id or anchor button outlives
                // the closed menu.
                wordLookupMenuOpen.value = false
                wordLookupMenuWindowId.value = null
                wordLookupMenuAnchorButtonId.value = null
            }
        }
    BibleWordLookupActionMenu(
        expanded = true,
        displayMode = profilePrefs.bible.interaction.bibleWordActions.hyperlink,
        onActionSelected = onActionSelected,
        onDismiss = onDismiss,
        anchorPosition = dropdownAnchorPosition(profilePrefs.workspace.controlPanel.placement),
    )
}

private fun Density.wordLookupPopupOffset(bounds: Rect): IntOffset = popupOffset(bounds)

private fun openTopicCandidate(
    onEvent: (WorkspaceUiEvent) -> Unit,
    dependencies: WorkspaceScreenDependencies,
    sourceWindow: WorkspaceWindow,
    topicCandidates: DictionaryTopicCandidatesRequest,
    entry: WorkspaceOverlayEntry,
    moduleAbbreviation: String,
    topic: String,
    moduleExplicitlySelected: Boolean,
) {
    // The chosen dictionary is auto-marked as preferred only when the user picked the module
    // explicitly, and this happens before either the fan-out or the dictionary path runs.
    if (moduleExplicitlySelected) {
        onEvent(
            WorkspaceUiEvent.AutoMarkPreferredDictionary(
                moduleAbbreviation = moduleAbbreviation,
                editorPath = true,
            ),
        )
    }
    val bibleVm = dependencies.bibleWindow.viewModelForWindow(sourceWindow.id)
    // Without an anchor in the request, fall back to the Bible window's highlighted word.
    val anchorWordKey =
        topicCandidates.anchorWordKey ?: bibleVm.state.value.highlightedWordKey
    val anchorScrollWordLocation = topicCandidates.anchorScrollWordLocation
        ?: bibleVm.state.value.highlightedScrollWordLocation
    // The overlay is dismissed on both paths, so the fan-out return below still closes it.
    onEvent(WorkspaceUiEvent.DismissOverlay(overlayId = entry.id))
    // Fanned-out requests are resolved by the dual lookup instead of a plain dictionary search.
    if (topicCandidates.fanOutSide != null) {
        bibleVm.dualLookup.onDualLookupCandidatePicked(
            moduleAbbreviation = moduleAbbreviation,
            topic = topic,
            request = topicCandidates,
        )
        // Fanned-out requests stop here and never open a dictionary search result.
        return
    }
    // A blank request window id, such as "" or "  ", targets the source window instead.
    val dictionaryWindowId = topicCandidates.windowId.takeIf { it.isNotBlank() } ?: sourceWindow.id
    onEvent(
        WorkspaceUiEvent.DictionaryOpenSearchResult(
            abbreviation = moduleAbbreviation,
            highlightText = topic,
            windowId = dictionaryWindowId,
            anchorWordKey = anchorWordKey,
            anchorScrollWordLocation = anchorScrollWordLocation,
            anchorHtmlWord = topicCandidates.htmlWordAnchor,
            pushAncillaryHtmlBalloonStack = topicCandidates.pushAncillaryHtmlBalloonStack,
        ),
    )
}
