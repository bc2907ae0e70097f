package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowHost
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowHostActions
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowTypeMenuProps
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_window_type_dictionary_cd
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/**
 * Maps one workspace dictionary or lexicon window onto DictionaryWindowHost. Every user action
 * becomes a WorkspaceUiEvent, and most of them carry window.id so the workspace can tell which
 * window raised it. Callbacks are wrapped in remember, keyed on what they capture, so the host
 * gets stable lambdas between recompositions. They change only when onEvent, the window or the
 * captured values change.
 */
@Composable
private fun workspaceDictionaryWindowHost(
    dependencies: WorkspaceScreenDependencies,
    window: WorkspaceWindow,
    content: WorkspaceWindowContent.Dictionary,
    profilePrefs: ProfilePrefs,
    isFavoriteTopic: Boolean,
    onToggleFavoriteTopic: () -> Unit,
    onOpenFavoriteTopics: () -> Unit,
    onOpenModuleSelection: () -> Unit,
    isMaximized: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int? = null,
    pinchChangesContentScale: Boolean = true,
    onContentScalePreviewChanged: (Int?) -> Unit = {},
    onContentScaleCommitted: (Int?) -> Unit = {},
    controlButtonArrangement: DictionaryWindowControlButtonArrangement,
    shownWindowIndexById: Map<String, Int>,
    lastShownWindowIndex: Int,
    isPrimaryDictionaryWindow: Boolean,
    activeBibleLanguage: String?,
    moduleQuickSelectionInput: WindowModuleQuickSelectionInput,
    freeformWindowMove: FreeformWindowMoveCallbacks,
    freeformMoveResize: FreeformMoveResizeChrome,
    onEvent: (WorkspaceUiEvent) -> Unit,
    onDownloadMoreModules: () -> Unit,
    onOpenStrongNumberUsage: (String) -> Unit = {},
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit = {},
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit = { _, _ -> },
) {
    // The kind is read once so the preferred-module check, the lexicon flag and
    // SetPreferredDictionary all see the same value.
    val windowKind = content.windowKind
    // isLexicon is a remember key of onSelectLexiconModeWidget. That lambda is rebuilt when the
    // window's kind changes and never acts on the previous kind.
    val isLexicon = windowKind == DictionaryWindowKind.LEXICON
    // A window missing from shownWindowIndexById falls back to -1, so it can be moved neither left
    // nor right. With lastShownWindowIndex 3, index 0 can only move right and index 3 can only
    // move left. onStrongTapped keeps only the digits of the tapped number, so "G25" opens the
    // lexicon at "25". The placement-change lambda is keyed on profilePrefs because it copies the
    // whole prefs object. A stale capture would write back older settings together with the new
    // placement.
    DictionaryWindowHost(
        dictionaryWindow = dependencies.dictionaryWindow,
        windowId = window.id,
        windowKind = windowKind,
        moduleAbbreviation = content.moduleAbbreviation,
        topic = content.topic,
        lexiconTopic = content.lexiconTopic,
        pairedTopicNavigationHistory = content.pairedTopicNavigationHistory,
        modifier = Modifier.fillMaxSize(),
        navigationRequestId = content.navigationRequestId,
        strongShowing = profilePrefs.bible.strongShowing,
        primaryBibleModuleAbbreviation = profilePrefs.workspace.primaryBibleModuleAbbreviation,
        appLocalization = profilePrefs.appLocalizationLanguage(""),
        activeCatalogSearchMiss = content.activeCatalogSearchMiss,
        isFavoriteTopic = isFavoriteTopic,
        isPreferredModule = when (windowKind) {
            // For dictionaries, preference depends on the active Bible language, which may be
            // null.
            DictionaryWindowKind.DICTIONARY -> profilePrefs.dictionary
                .isPreferredDictionaryModule(content.moduleAbbreviation, activeBibleLanguage)
            // A lexicon counts as preferred only when it matches the single current lexicon
            // abbreviation, ignoring letter case. The when is exhaustive over
            // DictionaryWindowKind, so adding a kind fails to compile here until it is handled.
            DictionaryWindowKind.LEXICON -> content.moduleAbbreviation
                .equals(profilePrefs.dictionary.currentLexiconAbbreviation, ignoreCase = true)
        },
        isMaximized = isMaximized,
        isPrimaryDictionaryWindow = isPrimaryDictionaryWindow,
        controlPanelPlacement = controlPanelPlacement,
        contentScalePercentage = contentScalePercentage,
        contentScalePreviewPercentage = contentScalePreviewPercentage,
        pinchChangesContentScale = pinchChangesContentScale,
        onContentScalePreviewChanged = onContentScalePreviewChanged,
        onContentScaleCommitted = onContentScaleCommitted,
        controlButtonArrangement = controlButtonArrangement,
        menuProps = DictionaryWindowTypeMenuProps(
            icon = FenvoVanIcons.Dictionary,
            contentDescription = stringResource(Res.string.workspace_window_type_dictionary_cd),
            canMoveWindowLeft = (shownWindowIndexById[window.id] ?: -1) > 0,
            canMoveWindowRight = (shownWindowIndexById[window.id] ?: -1) in 0 until lastShownWindowIndex,
            controlPanelPlacement = controlPanelPlacement,
            onFocus = remember(onEvent, window) {
                { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) }
            },
            onSwitchWithPrevious = remember(onEvent, window) {
                { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithPrevious(window.id)) }
            },
            onSwitchWithNext = remember(onEvent, window) {
                { onEvent(WorkspaceUiEvent.SwitchBibleWindowWithNext(window.id)) }
            },
            onClose = remember(onEvent, window) {
                { onEvent(WorkspaceUiEvent.WindowClose(window.id)) }
            },
            onControlPanelPlacementChange = remember(onEvent, profilePrefs) {
                { placement ->
                    onEvent(
                        WorkspaceUiEvent.ProfilePrefsChanged(
                            profilePrefs.copy(
                                workspace = profilePrefs.workspace.copy(controlPanelPlacement = placement),
                            ),
                        ),
                    )
                }
            },
            onToggleMoveResizeMode = freeformMoveResize.onToggleMoveResizeMode,
        ),
        moduleQuickSelectionInput = moduleQuickSelectionInput,
        ttsProfilePrefs = profilePrefs.tts,
        windowTapAction = ModuleHtmlWordActivationMode.fromBibleWindowTapAction(
            profilePrefs.bible.interaction.bibleWindowTapAction,
            profilePrefs.bible.interaction.lookupTappedAncillaryWindowWords,
        ),
        dictionaryActions = DictionaryWindowHostActions(
            onSetPreferred = remember(windowKind, content, onEvent, window) {
                {
                    // content and windowKind are remember keys. The event therefore always carries
                    // the abbreviation and kind currently shown, and window.id scopes it to this
                    // window.
                    onEvent(
                        WorkspaceUiEvent.SetPreferredDictionary(
                            windowKind,
                            content.moduleAbbreviation,
                            window.id,
                        ),
                    )
                }
            },
            onToggleStrongLexicon = remember(onEvent, window) {
                { onEvent(WorkspaceUiEvent.ToggleDictionaryStrongLexiconMode(window.id)) }
            },
            onStrongTapped = remember(onEvent) {
                { number -> onEvent(WorkspaceUiEvent.OpenStrongLexiconWindow(number.filter(Char::isDigit))) }
            },
            onTopicTapped = remember(onEvent) {
                { topic -> onEvent(WorkspaceUiEvent.OpenDictionaryEntryWindow(topic)) }
            },
            onBibleReferenceNavigate = remember(onEvent) {
                { topic, reference -> onEvent(WorkspaceUiEvent.OpenBibleWindowForDictionaryReference(topic, reference)) }
            },
            onOpenBibleTopic = remember(onEvent, window) {
                { topic, isStrongNumber ->
                    onEvent(
                        WorkspaceUiEvent.OpenBibleWindowForDictionaryTopic(
                            dictionaryWindowId = window.id,
                            topic = topic,
                            isStrongNumber = isStrongNumber,
                        ),
                    )
                }
            },
            onOpenBibleWordActivation = remember(onEvent, window) {
                { topic, activation ->
                    onEvent(
                        WorkspaceUiEvent.OpenBibleWindowForDictionaryModuleWord(
                            dictionaryWindowId = window.id,
                            word = topic,
                            activation = activation,
                        ),
                    )
                }
            },
            onOpenReferenceInLexicon = remember(onEvent, window) {
                { reference -> onEvent(WorkspaceUiEvent.OpenLexiconReferenceOnSameWindow(window.id, reference)) }
            },
            onNavigateToTopic = remember(onEvent, window) {
                { topic -> onEvent(WorkspaceUiEvent.DictionaryNavigate(window.id, topic)) }
            },
            onFocus = remember(onEvent, window) {
                { onEvent(WorkspaceUiEvent.WindowFocus(window.id)) }
            },
            onFocusAndSelectModule = remember(onEvent, window, onOpenModuleSelection) {
                {
                    // Focus is sent before module selection opens, so this window is already the
                    // focused one when the selection starts.
                    onEvent(WorkspaceUiEvent.WindowFocus(window.id))
                    onOpenModuleSelection()
                }
            },
            onSelectLexiconModeWidget = remember(isLexicon, onEvent, window) {
                { module ->
                    if (isLexicon) {
                        // requestedWindowId makes the chosen lexicon module open in this same
                        // window rather than in a new one.
                        onEvent(
                            WorkspaceUiEvent.OpenDictionaryWindow(
                                dictionaryWindowKind = DictionaryWindowKind.LEXICON,
                                moduleAbbreviation = module,
                                requestedWindowId = window.id,
                            ),
                        )
                    }
                }
            },
            onNavigateBack = remember(onEvent, window) {
                { onEvent(WorkspaceUiEvent.DictionaryNavigateBack(window.id)) }
            },
            onNavigateForward = remember(onEvent, window) {
                { onEvent(WorkspaceUiEvent.DictionaryNavigateForward(window.id)) }
            },
            onControlButtonLongClick = onControlButtonLongClick,
            onControlButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
            onConfigureControlButtons = onControlButtonsConfigure,
            onOpenStrongNumberUsage = onOpenStrongNumberUsage,
            onToggleFavoriteTopic = onToggleFavoriteTopic,
            onDownloadMoreModules = onDownloadMoreModules,
        ),
        onDictionaryModuleWordActivated = remember(content, onEvent, window) {
            { activation ->
                onEvent(
                    WorkspaceUiEvent.OpenDictionaryTopicFromModuleContent(
                        sourceDictionaryWindowId = window.id,
                        sourceDictionaryModuleAbbreviation = content.moduleAbbreviation,
                        activation = activation,
                    ),
                )
            }
        },
    )
}
