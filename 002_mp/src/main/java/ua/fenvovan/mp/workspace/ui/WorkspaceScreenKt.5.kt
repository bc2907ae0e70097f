package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.favorite.FavoriteItemsState
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.feature.module.ModuleManagementDirection
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

// Lays out one dictionary window with its toolbar callbacks and the navigation history popup.
@Composable
private fun DictionaryWindowAdapter(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    content: WorkspaceWindowContent.Dictionary,
    profilePrefs: ProfilePrefs,
    scope: CoroutineScope,
    onOverlayRequested: (WorkspaceOverlay) -> Unit,
    maximizedWindowId: String?,
    state: WorkspaceScreenState,
    onEvent: (WorkspaceUiEvent) -> Unit,
    dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement,
    shownWindowNumberById: Map<String, Int>,
    lastShownWindowNumber: Int,
    firstShownDictionaryWindowId: String?,
    isLexiconFace: Boolean,
    lexiconModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    dictionaryModuleQuickSelectionInput: WindowModuleQuickSelectionInput,
    freeformWindowMove: FreeformWindowMoveCallbacks?,
    freeformMoveResize: FreeformMoveResizeChrome,
    dictionaryWindowNavigationHistoryQuickListClearItemText: String,
    dictionaryWindowNavigationHistoryQuickListLastStrongUsageItemText: String,
    dictionaryWindowNavigationHistoryQuickListLastCrossReferencesItemText: String,
    navigationHistoryPopupWindowId: String?,
    navigationHistoryPopupAnchorButtonId: String?,
    density: Density,
    favoriteDictionaryTopics: State<FavoriteItemsState>,
    studyContentScalePreviewPercentage: MutableState<Int?>,
    activeBibleLanguage: MutableState<String>,
    controlButtonBoundsByWindowId: MutableState<Map<String, Map<String, Rect>>>,
    navigationHistoryPopupItems: List<NavigationHistoryPopupItem>,
    navigationHistoryPopupHighlightIndex: Int,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Reading the favorites state here recomposes the window when favorite topics change.
        val isFavorite =
            favoriteDictionaryTopics.value.isFavorite(content.moduleAbbreviation, content.topic)
        val onTopicsRefresh = remember(dependencies, content, scope) {
            {
                scope.launch {
                    dependencies.dictionarySnapshotStorage.save(content)
                }
                // Returning Unit makes the lambda a () -> Unit rather than returning the Job from
                // launch. The save runs asynchronously, so the callback returns before the
                // snapshot is stored.
                Unit
            }
        }
        val onFavoritesClick = remember(onOverlayRequested) {
            {
                onOverlayRequested(WorkspaceOverlay.FavoriteItems(FavoriteKind.DICTIONARY_TOPICS))
            }
        }
        val onSelectModule = remember(onOverlayRequested, window) {
            {
                onOverlayRequested(WorkspaceOverlay.ModuleSelection(window.id, ModuleKind.DICTIONARY))
            }
        }
        val onStudyContentScalePreview = remember {
            { previewPercentage: Int? ->
                studyContentScalePreviewPercentage.value = previewPercentage
            }
        }
        val onStudyContentScaleChange = remember(onEvent) {
            { percentage: Int ->
                onEvent(WorkspaceUiEvent.StudyContentScaleChange(percentage))
            }
        }
        val onManageModules = remember(onEvent, window, onOverlayRequested) {
            {
                // ModuleManagement carries no window id, so this window is focused first.
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onOverlayRequested(
                    WorkspaceOverlay.ModuleManagement(ModuleKind.DICTIONARY, ModuleManagementDirection.MODULES)
                )
            }
        }
        val onModuleInfo = remember(onOverlayRequested) {
            { moduleAbbreviation: String ->
                onOverlayRequested(WorkspaceOverlay.ModuleInfo(moduleAbbreviation))
            }
        }
        val onControlButtonsSettings = remember(onEvent, window, onOverlayRequested) {
            {
                // DictionaryWindowControlButtons carries no window id, so this window is focused
                // first.
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onOverlayRequested(WorkspaceOverlay.DictionaryWindowControlButtons)
            }
        }
        // The three texts are keys because they are copied into the event; if they change, the
        // lambda is rebuilt with the new values.
        val onNavigationHistoryRequested = remember(
            onEvent,
            window,
            onOverlayRequested,
            dictionaryWindowNavigationHistoryQuickListClearItemText,
            dictionaryWindowNavigationHistoryQuickListLastStrongUsageItemText,
            dictionaryWindowNavigationHistoryQuickListLastCrossReferencesItemText,
        ) {
            { anchorButtonId: String ->
                onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                onEvent(
                    WorkspaceUiEvent.DictionaryNavigationHistoryPopupRequest(
                        window.id,
                        anchorButtonId,
                        dictionaryWindowNavigationHistoryQuickListClearItemText,
                        dictionaryWindowNavigationHistoryQuickListLastStrongUsageItemText,
                        dictionaryWindowNavigationHistoryQuickListLastCrossReferencesItemText,
                    )
                )
            }
        }
        // Remembers where each control button of this window is, so the history popup can be anchored to it.
        val onControlButtonBoundsChanged = remember(window) {
            { buttonId: String, bounds: Rect ->
                val boundsByButtonId = controlButtonBoundsByWindowId.value[window.id].orEmpty()
                // Control buttons report their bounds on every layout pass; writing only on a real
                // change avoids replacing the state map, and recomposing its readers, when nothing
                // moved.
                if (boundsByButtonId[buttonId] != bounds) {
                    // A new map is assigned instead of mutating the old one, so the MutableState
                    // sees a different value and notifies readers. Bounds of this window's other
                    // buttons are kept.
                    controlButtonBoundsByWindowId.value =
                        controlButtonBoundsByWindowId.value + (window.id to (boundsByButtonId + (buttonId to bounds)))
                }
            }
        }

        // Only the first shown dictionary window gets true for its flag. The lexicon face uses the
        // lexicon quick-selection input and all others use the dictionary one.
        workspaceDictionaryWindowHost(
            dependencies,
            window,
            content,
            profilePrefs,
            isFavorite,
            onTopicsRefresh,
            onFavoritesClick,
            onSelectModule,
            window.id == maximizedWindowId,
            profilePrefs.workspace.controlPanel.placement,
            state.studyContentScalePercentage,
            studyContentScalePreviewPercentage.value,
            profilePrefs.bible.interaction.pinchChangesContentScale,
            onStudyContentScalePreview,
            onStudyContentScaleChange,
            dictionaryWindowControlButtonArrangement,
            shownWindowNumberById,
            lastShownWindowNumber,
            firstShownDictionaryWindowId == window.id,
            activeBibleLanguage.value,
            if (isLexiconFace) lexiconModuleQuickSelectionInput else dictionaryModuleQuickSelectionInput,
            freeformWindowMove,
            freeformMoveResize,
            onEvent,
            onManageModules,
            onModuleInfo,
            onControlButtonsSettings,
            onNavigationHistoryRequested,
            onControlButtonBoundsChanged,
        )

        // Only the window whose id matches the popup's window id shows the history popup.
        if (navigationHistoryPopupWindowId == window.id) {
            val anchorId = navigationHistoryPopupAnchorButtonId
            val anchorBoundsInBox =
                when {
                    // With no anchor button id there are no bounds to look up, so the popup falls
                    // back to the top start corner.
                    anchorId == null -> null
                    else ->
                        controlButtonBoundsByWindowId.value[window.id]?.get(anchorId)
                }
            val popupContent: @Composable () -> Unit = {
                DictionaryWindowNavigationHistoryPopup(
                    items = navigationHistoryPopupItems,
                    highlightIndex = navigationHistoryPopupHighlightIndex,
                    onEvent = onEvent,
                    windowId = window.id,
                )
            }
            // Without known anchor bounds the popup is placed at the top start corner.
            if (anchorBoundsInBox == null) {
                Box(modifier = Modifier.align(Alignment.TopStart)) {
                    popupContent()
                }
            } else {
                // The lambda form of offset is read at placement. Bounds are in pixels and
                // rounded, e.g. left 12.6, top 40.2 gives IntOffset(13, 40). It is rebuilt only
                // when the anchor bounds change.
                val popupOffset =
                    remember<Density.() -> IntOffset>(anchorBoundsInBox) {
                        {
                            IntOffset(anchorBoundsInBox.left.roundToInt(), anchorBoundsInBox.top.roundToInt())
                        }
                    }
                // The box covers the anchor button's rectangle, so the popup is laid out relative
                // to that button. Pixel sizes become dp through density, e.g. 96 px at density 2.0
                // gives 48.dp.
                Box(
                    modifier =
                        Modifier
                            .offset(popupOffset)
                            .size(
                                width = with(density) { anchorBoundsInBox.width.toDp() },
                                height = with(density) { anchorBoundsInBox.height.toDp() },
                            ),
                ) {
                    popupContent()
                }
            }
        }
    }
}
