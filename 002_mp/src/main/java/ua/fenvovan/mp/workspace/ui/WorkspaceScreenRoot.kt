/*
 * Composes the workspace screen: the windows with their drawer at the bottom of a Box, the overlay
 * stack above them, and a clipboard toast on top. WorkspaceScreen keeps the screen-local state
 * (host size, content scale previews, pending requests, reload counters). It hands some of it to
 * the windows as MutableState objects, and it reads the rest into a WorkspaceOverlayContext that
 * is rebuilt on every recomposition. onWorkspaceHostMeasured stores the measured size and then
 * reports it with the derived layout size in a WorkspaceSizeChanged event.
 * requestAnnotationsContentReloadThen bumps a counter and waits on a map of per-window ids before
 * running its callback.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.AutoDismissToast
import ua.fenvovan.mp.common.ui.focus.nonFocusable
import ua.fenvovan.mp.common.ui.graphics.ensureReadableOn
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.share_copied_to_clipboard_also
import ua.fenvovan.mp.shared.generated.resources.share_copied_to_clipboard_instead
import ua.fenvovan.mp.shared.generated.resources.workspace_bible_add_window
import ua.fenvovan.mp.shared.generated.resources.workspace_empty_no_windows

// The workspace screen: measures the host, shows the prompt of an empty workspace and draws the
// overlay stack above it, each entry with its Host.
@Composable
internal fun WorkspaceScreen(
    dependencies: WorkspaceScreenDependencies,
    state: WorkspaceScreenState,
    onEvent: (WorkspaceUiEvent) -> Unit,
    formatNavigationHistoryForCopy: (String) -> String?,
    loadBibleModuleLanguage: suspend (String, Int?) -> String?,
    loadBibleModuleContainsStrongNumbers: suspend (String) -> Boolean?,
    loadWindowModuleAppearanceStyle: suspend (String, String, Int?) -> AppearanceStyle?,
    loadAutoSelectLanguages: suspend () -> List<String>,
    loadInstalledModules: suspend (ModuleKind) -> List<ua.fenvovan.mp.domain.module.InstalledModule>,
    loadDictionaryModules: suspend (DictionaryWindowKind) -> List<ua.fenvovan.mp.domain.module.InstalledModule>,
    loadStrongLexiconAbbreviations: suspend () -> Set<String>,
) {
    val density = LocalDensity.current
    // This scope is tied to this composition, so coroutines launched by the overlay hosts and by
    // requestAnnotationsContentReloadThen are cancelled when the screen leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The windows side is given this state object and writes into it through
    // onWorkspaceHostMeasured. Reading hostSize.value below makes this composable recompose
    // whenever the size changes.
    val hostSize = remember { mutableStateOf(IntSize.Zero) }
    // Without remember keys, one stack lives for the whole time the screen is composed. It reaches
    // descendants only through the CompositionLocalProvider below.
    val taskDialogOverlayStack = remember { ua.fenvovan.mp.common.ui.dialog.TaskDialogOverlayStack() }
    val bibleWindowScrollSyncHub = remember { ua.fenvovan.mp.feature.bible.window.BibleWindowScrollSyncHub() }
    // collectAsState recomposes the screen on every new session state, and overlayContext then
    // carries the latest value.
    val bibleSessionState by dependencies.bibleSession.state.collectAsState()
    // The view model is created again only when a different dependencies instance arrives.
    val dictionaryModuleSelectionViewModel = remember(dependencies) { dependencies.dictionaryModuleSelectionViewModel() }
    // Reloaded when the overlay stack changes, so a module installed from an overlay shows up.
    val installedBibleModules by produceState(emptyList<Pair<String, String>>(), state.overlays.size) {
        // The producer restarts only when the number of overlays changes, not when one overlay
        // replaces another. It yields an empty list until the first load returns. Each module
        // becomes an abbreviation to description pair.
        value = loadInstalledModules(ModuleKind.BIBLE).map { it.abbreviation to it.description }
    }
    // The styles offered by the style selection dialogs; reloaded with the overlay stack, so a style
    // made in the styles dialog shows up.
    val appearanceStyleCatalog by produceState(emptyList<ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry>(), state.overlays.size) {
        value = dependencies.appearanceStyle.appearanceStyleRepository.listCatalogEntries()
    }
    // This has no keys, so the languages load once per composition and stay empty until the load
    // finishes.
    val autoSelectLanguages by produceState(emptyList<String>()) {
        value = loadAutoSelectLanguages()
    }
    // Null means no preview is active. Its value is read here and passed by value to both the
    // overlays and the windows.
    val contentScalePreviewPercentage = remember { mutableStateOf<Int?>(null) }
    // This one and the next two are always set together by
    // onWorkspaceContentScaleAxesPreviewChange, while the windows get the state objects
    // themselves.
    val bibleContentScalePreviewPercentage = remember { mutableStateOf<Int?>(null) }
    val studyContentScalePreviewPercentage = remember { mutableStateOf<Int?>(null) }
    val notesContentScalePreviewPercentage = remember { mutableStateOf<Int?>(null) }
    // This and the next two requests are written only through the overlay context callbacks, then
    // handed to the windows as state objects to read.
    val pendingCommentaryFindQuery = remember { mutableStateOf<Pair<String, String>?>(null) }
    val pendingNotesSearchFocus = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val pendingNotesEnterEditMode = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Each request adds 1, so the change of value is the signal rather than the number itself: 0
    // becomes 1, then 2, and so on.
    val crossReferencesContentReloadRequestId = remember { mutableStateOf(0L) }
    val annotationsContentReloadRequestId = remember { mutableStateOf(0L) }
    // Maps a window id to the highest annotations request id that window reported as laid out. It
    // is passed to the windows, while requestAnnotationsContentReloadThen only reads it.
    val annotationsLaidOutByWindow = remember { androidx.compose.runtime.mutableStateMapOf<String, Long>() }
    val appearanceStyle = LocalAppearanceStyle.current
    // The wrappers below turn missing loader results into defaults. A null language becomes an
    // empty string, a null Strong's numbers answer becomes false, and a null window style falls
    // back to the screen's appearanceStyle.
    val overlayContext = WorkspaceOverlayContext(
        dependencies = dependencies,
        hostSize = hostSize.value,
        state = state,
        windows = state.windows,
        activeWindowId = state.activeWindowId,
        profilePrefs = state.profilePrefs,
        onEvent = onEvent,
        contentScalePreviewPercentage = contentScalePreviewPercentage.value,
        onWorkspaceContentScalePreviewPercentageChange = { contentScalePreviewPercentage.value = it },
        onWorkspaceContentScaleAxesPreviewChange = { bible, study, notes ->
            bibleContentScalePreviewPercentage.value = bible
            studyContentScalePreviewPercentage.value = study
            notesContentScalePreviewPercentage.value = notes
        },
        onPendingCommentaryFindQueryChange = { pendingCommentaryFindQuery.value = it },
        onPendingNotesSearchFocusChange = { pendingNotesSearchFocus.value = it },
        onPendingNotesEnterEditModeChange = { pendingNotesEnterEditMode.value = it },
        onCrossReferencesContentReloadRequest = { crossReferencesContentReloadRequestId.value += 1L },
        onAnnotationsContentReloadRequest = { annotationsContentReloadRequestId.value += 1L },
        onAnnotationsContentReloadThen = { onLaidOut ->
            requestAnnotationsContentReloadThen(scope, annotationsContentReloadRequestId, annotationsLaidOutByWindow, onLaidOut)
        },
        appearanceStyleCatalog = appearanceStyleCatalog,
        appearanceStyle = appearanceStyle,
        appearanceMode = state.appearanceMode,
        deviceAppState = state.deviceAppState,
        autoSelectLanguages = autoSelectLanguages,
        installedBibleModules = installedBibleModules,
        displayLanguageCode = Locale.current.toLanguageTag(),
        dictionaryModuleSelectionViewModel = dictionaryModuleSelectionViewModel,
        loadBibleModuleLanguage = { abbreviation, bookNumber -> loadBibleModuleLanguage(abbreviation, bookNumber).orEmpty() },
        loadBibleModuleContainsStrongNumbers = { abbreviation -> loadBibleModuleContainsStrongNumbers(abbreviation) == true },
        loadWindowModuleAppearanceStyle = { windowId, abbreviation, bookNumber ->
            loadWindowModuleAppearanceStyle(windowId, abbreviation, bookNumber) ?: appearanceStyle
        },
        bibleSessionState = bibleSessionState,
    )
    // Everything composed inside, both windows and overlays, sees the same overlay stack, scroll
    // sync hub and bible session. Dropdown search support follows the profile's bible interaction
    // preference.
    CompositionLocalProvider(
        ua.fenvovan.mp.common.ui.dialog.LocalTaskDialogOverlayStack provides taskDialogOverlayStack,
        ua.fenvovan.mp.feature.bible.window.LocalBibleWindowScrollSyncHub provides bibleWindowScrollSyncHub,
        ua.fenvovan.mp.feature.bible.session.LocalBibleSession provides dependencies.bibleSession,
        ua.fenvovan.mp.common.ui.control.LocalSupportSearchInModuleSelectionDropdowns provides
            state.profilePrefs.bible.interaction.supportSearchInModuleSelectionDropdowns,
    ) {
        // The Box stacks its children in order. The windows come first, the overlays are drawn
        // over them, and the toast is drawn over everything.
        Box(modifier = Modifier.fillMaxSize()) {
            // The windows with the main menu drawer. They measure the host (inside the window
            // insets) and show the prompt of an empty workspace.
            WorkspaceWindowsWithDrawer(
                dependencies = dependencies,
                state = state,
                onEvent = onEvent,
                hostSize = hostSize,
                appearanceStyle = appearanceStyle,
                formatNavigationHistoryForCopy = formatNavigationHistoryForCopy,
                loadBibleModuleLanguage = loadBibleModuleLanguage,
                loadWindowModuleAppearanceStyle = loadWindowModuleAppearanceStyle,
                loadInstalledModules = loadInstalledModules,
                contentScalePreviewPercentage = contentScalePreviewPercentage.value,
                bibleContentScalePreviewPercentage = bibleContentScalePreviewPercentage,
                studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
                notesContentScalePreviewPercentage = notesContentScalePreviewPercentage,
                pendingCommentaryFindQuery = pendingCommentaryFindQuery,
                pendingNotesSearchFocus = pendingNotesSearchFocus,
                pendingNotesEnterEditMode = pendingNotesEnterEditMode,
                crossReferencesContentReloadRequestId = crossReferencesContentReloadRequestId,
                annotationsContentReloadRequestId = annotationsContentReloadRequestId,
                annotationsLaidOutByWindow = annotationsLaidOutByWindow,
            )
            // Later entries draw above earlier ones.
            state.overlays.forEach { entry ->
                androidx.compose.runtime.key(entry.id) {
                    // The key around this call ties each host's remembered state to its entry id,
                    // so that state stays with its entry when entries before it are removed.
                    WorkspaceOverlayHost(entry = entry, context = overlayContext, scope = scope)
                }
            }
            // A share that put its text on the clipboard says so (the note window's text share is
            // the app's one text share).
            val shareFallbackToastMessage = remember { mutableStateOf<String?>(null) }
            // stringResource can only be called in composition, so both texts are resolved here
            // and handed to the effect.
            val shareCopiedToClipboardAlsoMessage = stringResource(Res.string.share_copied_to_clipboard_also)
            val shareCopiedToClipboardInsteadMessage = stringResource(Res.string.share_copied_to_clipboard_instead)
            // Because the texts are keys, a language change restarts the collection with the new
            // messages. Leaving composition cancels it.
            LaunchedEffect(dependencies.noteWindow.textShare, shareCopiedToClipboardAlsoMessage, shareCopiedToClipboardInsteadMessage) {
                // Each clipboard copy goes to ShareCopyToastCollector along with both texts, and
                // the toast state is its output.
                dependencies.noteWindow.textShare.clipboardCopies.collect(
                    ShareCopyToastCollector(
                        shareCopiedToClipboardAlsoMessage,
                        shareCopiedToClipboardInsteadMessage,
                        shareFallbackToastMessage,
                    ),
                )
            }
            // A non-null message shows the toast, and dismissing it resets the state to null,
            // which removes it.
            shareFallbackToastMessage.value?.let { message ->
                AutoDismissToast(message = message, onDismiss = { shareFallbackToastMessage.value = null })
            }
        }
    }
}

/**
 * Centres a title and a single add-window button. onAddBibleWindow is the only action it exposes.
 */
@Composable
internal fun EmptyWorkspace(modifier: Modifier = Modifier, onAddBibleWindow: () -> Unit) {
    // The title, the link colour and the background for the readability check all come from these
    // interface colours.
    val colors = interfaceStyleColors()

    Column(
        modifier = modifier.padding(WorkspaceDimensions.emptyWorkspacePadding),
        verticalArrangement = Arrangement.spacedBy(WorkspaceDimensions.emptyWorkspaceWindowSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(Res.string.workspace_empty_no_windows),
            color = colors.foreground,
            style = MaterialTheme.typography.titleMedium,
        )
        // This button is kept out of focus traversal. Its link colour is passed through
        // ensureReadableOn against the background.
        TextButton(
            onClick = onAddBibleWindow,
            modifier = Modifier.nonFocusable(),
            colors = ButtonDefaults.textButtonColors(
                contentColor = colors.hyperlink.ensureReadableOn(colors.background),
            ),
        ) {
            WorkspaceText(Res.string.workspace_bible_add_window)
        }
    }
}

/**
 * Called with no argument, this gives the inset-respecting variant.
 */
@Composable
internal fun workspaceHostWindowInsets(edgeToEdge: Boolean = false): WindowInsets =
    if (edgeToEdge) {
        // Edge-to-edge: only the IME insets apply, so the layout still sizes to the keyboard.
        WindowInsets.ime
    } else {
        // The union takes the larger inset on each side, so a raised keyboard replaces the bottom
        // bar inset instead of adding to it.
        WindowInsets.safeDrawing.union(WindowInsets.ime)
    }

/**
 * Host size: the content size grown by the IME insets on each side.
 */
fun workspaceLayoutHostSize(
    contentSize: IntSize,
    imeLeftPx: Int,
    imeTopPx: Int,
    imeRightPx: Int,
    imeBottomPx: Int,
): IntSize = IntSize(
    width = contentSize.width + imeLeftPx + imeRightPx,
    height = contentSize.height + imeTopPx + imeBottomPx,
)

/**
 * The raw measured size is stored first, so anything reading hostSize while handling the event
 * sees the new value. The layout size is derived from the measured size and the four IME inset
 * values and is sent alongside it.
 */
internal fun onWorkspaceHostMeasured(
    density: Density,
    imeLeftPx: Int,
    imeTopPx: Int,
    imeRightPx: Int,
    imeBottomPx: Int,
    onEvent: (WorkspaceUiEvent) -> Unit,
    hostSize: MutableState<IntSize>,
    measured: IntSize,
) {
    hostSize.value = measured
    // The tile gap is converted to pixels here because the event carries pixel values, not Dp.
    val tileGapPx = with(density) { WorkspaceDimensions.tileWindowGap.toPx() }
    // Here is an example: measured 1080x1200 with a bottom IME inset of 600 and the other insets 0
    // gives a layout size of 1080x1800.
    val layoutSize = workspaceLayoutHostSize(measured, imeLeftPx, imeTopPx, imeRightPx, imeBottomPx)
    // The event carries the measured size, the gap in pixels and the layout size, so the receiver
    // does not need the density.
    onEvent(WorkspaceUiEvent.WorkspaceSizeChanged(measured, tileGapPx, layoutSize))
}

/**
 * Starts an annotations reload and runs onLaidOut once every window in annotationsLaidOutByWindow
 * has reported the new request id or a later one.
 */
internal fun requestAnnotationsContentReloadThen(
    scope: CoroutineScope,
    annotationsContentReloadRequestId: MutableState<Long>,
    annotationsLaidOutByWindow: SnapshotStateMap<String, Long>,
    onLaidOut: () -> Unit,
) {
    // The counter is raised before the wait starts, so only layouts that report this id or a later
    // one count. Earlier layouts do not.
    val requestId = annotationsContentReloadRequestId.value + 1L
    // Writing the counter is what triggers the reload in the windows that read
    // annotationsContentReloadRequestId.
    annotationsContentReloadRequestId.value = requestId
    // Here is an example: the counter goes from 4 to 5, and with the map at {a=5, b=4} the wait
    // continues until b reaches 5. An empty map passes at once, because all() on no values is
    // true. If the scope is cancelled first, onLaidOut never runs.
    scope.launch {
        // Waits until the annotations windows have been laid out for this request.
        snapshotFlow { annotationsLaidOutByWindow.values.all { it >= requestId } }.first { it }
        // Runs once, because first stops collecting after the first true value.
        onLaidOut()
    }
}

