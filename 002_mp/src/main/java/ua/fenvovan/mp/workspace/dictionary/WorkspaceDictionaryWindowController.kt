/*
 * Manages the dictionary and lexicon windows of a workspace: it reuses, re-shows or creates them
 * within a per-kind limit, applies topics and modules to a window's paired dictionary and lexicon
 * faces, and keeps each window's paired-topic navigation history. All state lives in the store's
 * state flow. Each change goes through store.updateWindow or stateFlow.update and is followed by
 * persistence.persistWorkspaceNow. Module and default-topic filling runs later in coroutines on
 * the store's scope, reads the repositories on the io dispatcher, and then re-reads the window,
 * because the state may have changed meanwhile.
 */
package ua.fenvovan.mp.workspace.dictionary

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.dictionary.DictionaryModuleCatalog
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory
import ua.fenvovan.mp.feature.dictionary.window.PairedTopicNavigationHistory
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.model.DictionaryWindowContent
import ua.fenvovan.mp.workspace.model.WorkspaceFlowTiling
import ua.fenvovan.mp.workspace.model.WorkspaceMaxDictionaryWindows
import ua.fenvovan.mp.workspace.model.WorkspaceMaxLexiconWindows
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.firstShownDictionaryWindowId
import ua.fenvovan.mp.workspace.ui.WorkspaceWindowFactory

/**
 * Holds no window state of its own; every method reads the store's current state, and the async
 * fill routines read it again after each io hop.
 */
class WorkspaceDictionaryWindowController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    internal val dictionaryRepository: DictionaryRepository,
    private val logger: Logger,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * Coroutines launched by fillDictionaryModuleWhenMissing run in the store's scope, so they
     * live as long as that scope does and not as long as the calling method.
     */
    private val scope = store.scope
    private val stateFlow = store.stateFlow

    /**
     * These getters ask the workspace on every access rather than caching its collaborators.
     */
    private val dictionaryPreferences get() = workspace.dictionaryPreferences

    private val profiles get() = workspace.profiles

    private val layout get() = workspace.layout

    /**
     * Runs the catalog lookup on the io dispatcher so callers on the main thread do not block on
     * repository reads.
     */
    suspend fun loadStrongLexiconAbbreviations(): Set<String> = withContext(dispatcherProvider.io) {
        DictionaryModuleCatalog.strongLexiconAbbreviations(moduleCatalogRepository, dictionaryRepository)
    }

    /**
     * Sorted by abbreviation with plain String ordering, so the order is case-sensitive.
     */
    suspend fun loadDictionaryModules(windowKind: DictionaryWindowKind): List<InstalledModule> =
        withContext(dispatcherProvider.io) {
            DictionaryModuleCatalog.listPickerModules(moduleCatalogRepository, dictionaryRepository, windowKind)
                .sortedBy { it.abbreviation }
        }

    /**
     * Both add actions share one routine and differ only in the window kind they pass.
     */
    fun onAddDictionaryWindow() = addDictionaryWindow(DictionaryWindowKind.DICTIONARY)

    fun onAddLexiconWindow() = addDictionaryWindow(DictionaryWindowKind.LEXICON)

    /**
     * The dictionary and lexicon variants are identical; the face that gets the module comes from
     * the window's own strongLexiconMode, not from which variant was called.
     */
    fun onDictionaryModuleSelected(windowId: String, moduleAbbreviation: String) =
        onDictionaryWindowModuleSelected(windowId, moduleAbbreviation)

    fun onLexiconModuleSelected(windowId: String, moduleAbbreviation: String) =
        onDictionaryWindowModuleSelected(windowId, moduleAbbreviation)

    /**
     * Switches only the first shown dictionary window to the requested face, where LEXICON means
     * strongLexiconMode is true. If that window is already on the face, it returns before
     * updating, flipping the preference or persisting. The hyperlink preference flip happens only
     * when asked for and only after checking against the updated state that this window is still
     * the primary one.
     */
    internal fun ensurePrimaryDictionaryWindowFace(face: DictionaryWindowKind, flipHyperlinkWordAction: Boolean) {
        val primaryId = stateFlow.value.windows.firstShownDictionaryWindowId() ?: return
        val dict = dictionaryPane(primaryId) ?: return
        val wantStrong = face == DictionaryWindowKind.LEXICON
        if (dict.strongLexiconMode == wantStrong) {
            return
        }
        store.updateWindow(primaryId) { window ->
            val dict = window.content as? WorkspaceWindowContent.Dictionary ?: return@updateWindow window
            window.copy(content = dict.withStrongLexiconMode(wantStrong))
        }
        if (flipHyperlinkWordAction && isPrimaryShownDictionaryWindow(primaryId)) {
            dictionaryPreferences.flipHyperlinkWordActionForDictionaryMode(wantStrong)
        }
        persistence.persistWorkspaceNow()
    }

    /**
     * When the window shows the other face, the toggle is called first, so the module selection
     * that follows acts on whatever face the window has after that call.
     */
    fun onDictionaryWindowFaceModuleSelected(windowId: String, moduleAbbreviation: String, windowKind: DictionaryWindowKind) {
        val windowState = dictionaryWindowContent(windowId) ?: return
        if (windowState.windowKind != windowKind) {
            dictionaryPreferences.onToggleDictionaryStrongLexiconMode(windowId)
        }
        onDictionaryWindowModuleSelected(windowId, moduleAbbreviation)
    }

    internal fun isPrimaryShownDictionaryWindow(windowId: String): Boolean =
        stateFlow.value.windows.firstShownDictionaryWindowId() == windowId

    /**
     * Picks a target window in a fixed order of preference. First, the preferred id if it is shown
     * and of this kind. Next, a shown window of this kind with the same topic, compared ignoring
     * case. Next, a shown window with the same module, considered only when the module is
     * non-blank. Next, any shown window of this kind. After that a hidden window of the kind is
     * shown again, and only then is a new one created. At the kind's limit the request is dropped
     * silently.
     */
    internal fun openDictionaryTopicInWindowKind(
        windowKind: DictionaryWindowKind,
        moduleAbbreviation: String,
        topic: String,
        preferredWindowId: String? = null,
        wordTopic: String = "",
        strongTopic: String = "",
    ) {
        // Un-maximizes the Bible window first so the dictionary window that is reused or opened is
        // visible.
        layout.restoreIfBibleMaximized()
        // One pair is built up front and applied to whichever window is chosen below.
        val targetPair = DictionaryTopicPair.forOpen(
            topic = topic,
            wordTopic = wordTopic,
            strongTopic = strongTopic,
            resolvedModuleAbbreviation = moduleAbbreviation,
        )

        // Forces the face from the requested kind, so a reused window switches to the lexicon face
        // for LEXICON even if it was showing the dictionary face.
        fun applyTo(windowId: String) {
            applyDictionaryTopicPair(
                windowId,
                targetPair,
                strongLexiconMode = windowKind.strongLexiconMode,
            )
        }

        val state = stateFlow.value
        // The preferred id is ignored if it points at a hidden window or at a window of the other
        // kind, and the search falls through to the later rules.
        val preferredVisibleMatchingWindowId = preferredWindowId?.takeIf { id ->
            state.windows.any {
                it.id == id && it.shown && it.dictionaryWindowContent()?.windowKind == windowKind
            }
        }
        // Despite its name, this holds the result of every fallback in the chain, down to any
        // shown window of the kind.
        val existingVisibleSameTopicWindowId = preferredVisibleMatchingWindowId
            ?: state.windows.firstOrNull {
                it.shown && it.dictionaryWindowContent()?.let { window ->
                    window.windowKind == windowKind && window.topic.equals(topic, ignoreCase = true)
                } == true
            }?.id
            ?: state.windows.firstOrNull {
                it.shown && it.dictionaryWindowContent()?.let { window ->
                    window.windowKind == windowKind &&
                        moduleAbbreviation.isNotBlank() &&
                        window.moduleAbbreviation.equals(moduleAbbreviation, ignoreCase = true)
                } == true
            }?.id
            ?: state.windows.firstOrNull {
                it.shown && it.dictionaryWindowContent()?.windowKind == windowKind
            }?.id
        if (existingVisibleSameTopicWindowId != null) {
            applyTo(existingVisibleSameTopicWindowId)
            return
        }

        // Hidden windows are reused before the limit check, so re-showing one never counts as
        // adding a window.
        val targetClosedWindow = nextClosedDictionaryWindow(state.windows, windowKind)
        if (targetClosedWindow != null) {
            showHiddenDictionaryWindow(targetClosedWindow.id)
            applyTo(targetClosedWindow.id)
            return
        }

        val dictionaryLimit = when (windowKind) {
            DictionaryWindowKind.DICTIONARY -> WorkspaceMaxDictionaryWindows
            DictionaryWindowKind.LEXICON -> WorkspaceMaxLexiconWindows
        }
        // The count includes hidden windows as well as shown ones, so closed-but-kept windows take
        // up slots toward the limit.
        val currentKindCount = state.windows.count { it.dictionaryWindowContent()?.windowKind == windowKind }
        if (currentKindCount >= dictionaryLimit) {
            return
        }

        // The new window is created with the topic and then the pair is applied on top, which
        // pushes the pair into its history and sets the face.
        val windowId = createDictionaryWindow(windowKind, moduleAbbreviation, topic)
        applyTo(windowId)
    }

    /**
     * Trims the topic and ignores blank topics entirely. A blank module keeps the window's current
     * module. The request id is always bumped, so the view navigates even when the topic is
     * unchanged. The cast requires the window content to be the Dictionary variant.
     */
    private fun applyDictionaryArticleTarget(
        windowId: String,
        moduleAbbreviation: String,
        topic: String,
        pushHistory: Boolean = true,
    ) {
        val normalizedTopic = topic.trim()
        if (normalizedTopic.isEmpty()) {
            return
        }
        val normalizedModuleAbbreviation = moduleAbbreviation.trim()
        updateDictionaryWindow(windowId) { windowState ->
            val dict = windowState as WorkspaceWindowContent.Dictionary
            val history = PairedTopicNavigationHistory(dict.pairedTopicNavigationHistory)
            val moduleAbbr = normalizedModuleAbbreviation.ifBlank { dict.moduleAbbreviation }
            if (pushHistory) {
                history.pushPair(DictionaryTopicPair.fromSingleTopic(normalizedTopic, moduleAbbr))
            }
            dictionaryWindowCopy(
                windowState,
                moduleAbbreviation = moduleAbbr,
                topic = normalizedTopic,
                pairedTopicNavigationHistory = history.snapshot(),
                navigationRequestId = dict.navigationRequestId + 1L,
            )
        }
        persistence.persistWorkspaceNow()
    }

    /**
     * Only the active face's module changes; both topics are kept. The current history entry has
     * its module rewritten rather than a new entry being pushed, so Back does not return to the
     * old module.
     */
    private fun onDictionaryWindowModuleSelected(windowId: String, moduleAbbreviation: String) {
        val normalizedModuleAbbreviation = moduleAbbreviation.trim()
        if (normalizedModuleAbbreviation.isBlank()) {
            return
        }
        val windowState = dictionaryWindowContent(windowId) ?: return
        // The comparison is exact and case-sensitive, and a match changes no state; it only
        // re-marks the module as preferred.
        if (windowState.moduleAbbreviation == normalizedModuleAbbreviation) {
            dictionaryPreferences.onAutoMarkPreferredDictionary(
                windowState.windowKind,
                normalizedModuleAbbreviation,
                flipHyperlink = false,
            )
            return
        }
        updateDictionaryWindow(windowId) { windowState ->
            val dict = windowState as WorkspaceWindowContent.Dictionary
            val history = PairedTopicNavigationHistory(dict.pairedTopicNavigationHistory)
            history.updateCurrentModule(dict.strongLexiconMode, normalizedModuleAbbreviation)
            dict.withPairedFaces(
                dictionaryTopic = dict.dictionaryTopic,
                lexiconTopic = dict.lexiconTopic,
                dictionaryModuleAbbreviation = if (dict.strongLexiconMode) dict.dictionaryModuleAbbreviation else normalizedModuleAbbreviation,
                lexiconModuleAbbreviation = if (dict.strongLexiconMode) normalizedModuleAbbreviation else dict.lexiconModuleAbbreviation,
                pairedTopicNavigationHistory = history.snapshot(),
                navigationRequestId = dict.navigationRequestId + 1L,
                strongLexiconMode = dict.strongLexiconMode,
            )
        }
        persistence.persistWorkspaceNow()
        // Runs with fillDefaultTopic false, so a module that is not installed is replaced but no
        // default topic is loaded here.
        fillDictionaryModuleWhenMissing(windowId, fillDefaultTopic = false)
        // The kind is read again after the update and may be null if the window has been removed
        // by then.
        val movedWindow = dictionaryWindowContent(windowId)
        dictionaryPreferences.onAutoMarkPreferredDictionary(
            movedWindow?.windowKind,
            normalizedModuleAbbreviation,
            flipHyperlink = false,
        )
    }

    /**
     * Showing a hidden window of the kind takes priority over creating one, and no module or topic
     * is changed on the re-shown window.
     */
    private fun addDictionaryWindow(windowKind: DictionaryWindowKind) {
        layout.restoreIfBibleMaximized()
        val state = stateFlow.value
        val closedWindow = nextClosedDictionaryWindow(state.windows, windowKind)
        if (closedWindow != null) {
            showHiddenDictionaryWindow(closedWindow.id)
            return
        }
        val dictionaryLimit = when (windowKind) {
            DictionaryWindowKind.DICTIONARY -> WorkspaceMaxDictionaryWindows
            DictionaryWindowKind.LEXICON -> WorkspaceMaxLexiconWindows
        }
        val currentKindCount = state.windows.count { it.dictionaryWindowContent()?.windowKind == windowKind }
        if (currentKindCount >= dictionaryLimit) {
            return
        }
        // For LEXICON both sources end in the profile's current lexicon, because the resolver also
        // falls back to the profile preference. For DICTIONARY it falls back to the topmost
        // dictionary window's module.
        val initialModuleAbbreviation = profilePreferredDictionaryModuleAbbreviation(windowKind)
            .ifBlank { resolvedCurrentDictionaryModuleAbbreviation(windowKind) }
        // Created with a blank topic, so the fill that createDictionaryWindow starts may load the
        // module's default topic.
        createDictionaryWindow(windowKind, initialModuleAbbreviation, topic = "")
    }

    /**
     * A null kind matches any dictionary or lexicon window; non-dictionary windows are never
     * returned.
     */
    internal fun nextClosedDictionaryWindow(
        windows: List<WorkspaceWindow>,
        windowKind: DictionaryWindowKind? = null,
    ): WorkspaceWindow? = WorkspaceWindowFactory.nextClosedWindow(windows) {
        val dictionary = it.dictionaryWindowContent()
        dictionary != null && (windowKind == null || dictionary.windowKind == windowKind)
    }

    /**
     * Opens a new window next to the active one when it is shown. If layout.freeSplitBounds
     * returns a pair, the first bounds resize the source window and the second place the new
     * window; otherwise the default bounds for an added dictionary window are used. Returns the
     * new id so callers can apply a topic to it.
     */
    internal fun createDictionaryWindow(
        windowKind: DictionaryWindowKind,
        moduleAbbreviation: String,
        topic: String,
    ): String {
        val state = stateFlow.value
        val sourceWindow = state.profileSession?.profile?.workspace?.activeWindowId?.let { activeId ->
            state.windows.find { it.id == activeId && it.shown }
        }
        // The shared z counter is raised before use, so the new window gets a z above every
        // earlier one.
        store.nextZIndex += 1f
        // The id is taken from the snapshot read above, not from the list inside the update below.
        val windowId = WorkspaceWindowFactory.nextDictionaryWindowId(state.windows)
        val splitBounds = layout.freeSplitBounds(sourceWindow)
        val windowBounds = splitBounds?.second
            ?: layout.addedWindowBounds(WorkspaceFlowTiling.Kind.DICTIONARY)
        val window = WorkspaceWindowFactory.createDictionaryWindow(
            windowId,
            moduleAbbreviation,
            topic,
            windowBounds,
            store.nextZIndex,
            true,
            windowKind.strongLexiconMode,
        )
        stateFlow.update { current ->
            val updatedWindows = current.windows.toMutableList()
            // The source window is looked up again in the current list; if it is gone by now, only
            // the new window is added and no bounds change.
            splitBounds?.first?.let { updatedSourceBounds ->
                val index = updatedWindows.indexOfFirst { it.id == sourceWindow?.id }
                if (index >= 0) {
                    updatedWindows[index] = updatedWindows[index].copy(bounds = updatedSourceBounds)
                }
            }
            updatedWindows.add(window)
            current.copy(windows = updatedWindows)
        }
        // Arrange, then persist, then fill: the fill coroutine starts after the new window is
        // already saved.
        layout.arrangeWindows()
        persistence.persistWorkspaceNow()
        fillDictionaryModuleWhenMissing(windowId)
        return windowId
    }

    /**
     * Raises the z counter, moves the window to the end of the list and shows it, then lays out,
     * persists and starts the module check and default-topic fill.
     */
    internal fun showHiddenDictionaryWindow(windowId: String) {
        store.nextZIndex += 1f
        stateFlow.update { current ->
            current.copy(
                windows = WorkspaceWindowFactory.withClosedWindowShownAtEnd(current.windows, windowId, store.nextZIndex),
            )
        }
        layout.arrangeWindows()
        persistence.persistWorkspaceNow()
        fillDictionaryModuleWhenMissing(windowId)
    }

    /**
     * Writes both faces at once. Null flag arguments keep the window's current values, and an
     * activationId of 0 means no activation. History and the previous values come from the pane
     * read at the start, not from the window passed to the update.
     */
    internal fun applyDictionaryTopicPair(
        windowId: String,
        pair: DictionaryTopicPair,
        pushHistory: Boolean = true,
        strongLexiconMode: Boolean? = null,
        dictionaryTopicNeedsCatalogResolve: Boolean? = null,
        lexiconTopicNeedsCatalogResolve: Boolean? = null,
        dictionaryCatalogSearchMiss: Boolean? = null,
        lexiconCatalogSearchMiss: Boolean? = null,
        activationId: Long = 0L,
    ) {
        // A missing window or a non-dictionary window makes the whole call a no-op.
        val dict = dictionaryPane(windowId) ?: return
        val incomingDictionaryTopic = pair.wordTopic.trim()
        val incomingLexiconTopic = pair.strongTopic.trim()
        // A blank module in the pair keeps that face's current module; for example, a pair with a
        // strong topic but no strong module keeps the lexicon module already shown.
        val incomingDictionaryModuleAbbreviation = pair.wordModuleAbbreviation.trim().ifBlank {
            dict.dictionaryModuleAbbreviation
        }
        val incomingLexiconModuleAbbreviation = pair.strongModuleAbbreviation.trim().ifBlank {
            dict.lexiconModuleAbbreviation
        }
        val normalizedPair = DictionaryTopicPair(
            wordTopic = incomingDictionaryTopic,
            strongTopic = incomingLexiconTopic,
            wordModuleAbbreviation = incomingDictionaryModuleAbbreviation,
            strongModuleAbbreviation = incomingLexiconModuleAbbreviation,
        )
        val navigationHistory = PairedTopicNavigationHistory(dict.pairedTopicNavigationHistory)
        // If the call carries the same non-zero activation id as the last applied pair, the
        // current history entry is replaced instead of pushed. For example, activation 7 applied
        // twice leaves one entry even with pushHistory true.
        val sameActivationUpdate = activationId != 0L && dict.lastPairActivationId == activationId
        when {
            sameActivationUpdate -> navigationHistory.replaceCurrentPair(normalizedPair)
            pushHistory -> navigationHistory.pushPair(normalizedPair)
        }
        val previousDictionaryTopic = dict.dictionaryTopic
        val previousLexiconTopic = dict.lexiconTopic
        val previousDictionaryModuleAbbreviation = dict.dictionaryModuleAbbreviation
        val previousLexiconModuleAbbreviation = dict.lexiconModuleAbbreviation
        val effectiveStrongLexiconMode = strongLexiconMode ?: dict.strongLexiconMode
        val activeTopic = if (effectiveStrongLexiconMode) incomingLexiconTopic else incomingDictionaryTopic
        val activeModuleAbbreviation = if (effectiveStrongLexiconMode) {
            incomingLexiconModuleAbbreviation
        } else {
            incomingDictionaryModuleAbbreviation
        }
        val previousActiveTopic = if (effectiveStrongLexiconMode) {
            previousLexiconTopic
        } else {
            previousDictionaryTopic
        }
        val previousActiveModuleAbbreviation = if (effectiveStrongLexiconMode) {
            previousLexiconModuleAbbreviation
        } else {
            previousDictionaryModuleAbbreviation
        }
        // The request id is bumped only if the active face's topic or module changed or the face
        // itself changed. An update that touches only the hidden face leaves it as is, so the view
        // does not navigate again.
        val activeFaceTopicChanged = activeTopic != previousActiveTopic ||
            activeModuleAbbreviation != previousActiveModuleAbbreviation ||
            effectiveStrongLexiconMode != dict.strongLexiconMode
        updateDictionaryWindow(windowId) { windowState ->
            val wd = windowState as WorkspaceWindowContent.Dictionary
            wd.withPairedFaces(
                dictionaryTopic = incomingDictionaryTopic,
                lexiconTopic = incomingLexiconTopic,
                dictionaryModuleAbbreviation = incomingDictionaryModuleAbbreviation,
                lexiconModuleAbbreviation = incomingLexiconModuleAbbreviation,
                pairedTopicNavigationHistory = navigationHistory.snapshot(),
                navigationRequestId = if (activeFaceTopicChanged) wd.navigationRequestId + 1L else wd.navigationRequestId,
                strongLexiconMode = effectiveStrongLexiconMode,
                dictionaryTopicNeedsCatalogResolve = dictionaryTopicNeedsCatalogResolve
                    ?: wd.dictionaryTopicNeedsCatalogResolve,
                lexiconTopicNeedsCatalogResolve = lexiconTopicNeedsCatalogResolve
                    ?: wd.lexiconTopicNeedsCatalogResolve,
                dictionaryCatalogSearchMiss = dictionaryCatalogSearchMiss ?: wd.dictionaryCatalogSearchMiss,
                lexiconCatalogSearchMiss = lexiconCatalogSearchMiss ?: wd.lexiconCatalogSearchMiss,
                lastPairActivationId = if (activationId != 0L) activationId else wd.lastPairActivationId,
            )
        }
        persistence.persistWorkspaceNow()
        // The module check runs only when the face being shown has a topic, and never loads a
        // default topic.
        if (effectiveStrongLexiconMode && incomingLexiconTopic.isNotBlank()) {
            fillDictionaryModuleWhenMissing(windowId, fillDefaultTopic = false)
        } else if (!effectiveStrongLexiconMode && incomingDictionaryTopic.isNotBlank()) {
            fillDictionaryModuleWhenMissing(windowId, fillDefaultTopic = false)
        }
    }

    /**
     * Used for default topics: a blank topic is ignored. The pushed history entry uses the
     * window's current module, and the request id is always bumped.
     */
    private fun applyDictionaryTopicTarget(windowId: String, topic: String, pushHistory: Boolean) {
        val normalizedTopic = topic.trim()
        if (normalizedTopic.isEmpty()) {
            return
        }
        updateDictionaryWindow(windowId) { windowState ->
            val dict = windowState as WorkspaceWindowContent.Dictionary
            val history = PairedTopicNavigationHistory(dict.pairedTopicNavigationHistory)
            if (pushHistory) {
                history.pushPair(
                    DictionaryTopicPair.fromSingleTopic(normalizedTopic, dict.moduleAbbreviation),
                )
            }
            dictionaryWindowCopy(
                windowState,
                topic = normalizedTopic,
                pairedTopicNavigationHistory = history.snapshot(),
                navigationRequestId = dict.navigationRequestId + 1L,
            )
        }
        persistence.persistWorkspaceNow()
    }

    /**
     * Returns at once; the work runs in a coroutine. With a module set, it checks on io whether
     * that module is installed for the window's kind, replaces it if not, and otherwise fills a
     * default topic when asked and the topic is blank. With a blank module it goes straight to
     * replacement.
     */
    internal fun fillDictionaryModuleWhenMissing(windowId: String, fillDefaultTopic: Boolean = true) {
        val windowState = dictionaryWindowContent(windowId) ?: return
        if (windowState.moduleAbbreviation.isNotBlank()) {
            scope.launch {
                val moduleInstalled = withContext(dispatcherProvider.io) {
                    dictionaryRepository.moduleExists(windowState.moduleAbbreviation, windowState.windowKind)
                }
                if (!moduleInstalled) {
                    replaceMissingDictionaryModule(windowId, fillDefaultTopic)
                    return@launch
                }
                // The blank-topic check uses the content read before the launch;
                // fillDictionaryDefaultTopic checks again against current state.
                if (fillDefaultTopic && windowState.topic.isBlank()) {
                    fillDictionaryDefaultTopic(windowId)
                }
            }
            return
        }
        scope.launch {
            replaceMissingDictionaryModule(windowId, fillDefaultTopic)
        }
    }

    /**
     * Chooses the first picker module of the window's kind in the order the catalog returns.
     * Listing failures are logged and treated as having no candidate, which leaves the window
     * unchanged.
     */
    private suspend fun replaceMissingDictionaryModule(windowId: String, fillDefaultTopic: Boolean) {
        val windowState = dictionaryWindowContent(windowId) ?: return
        val moduleAbbreviation = withContext(dispatcherProvider.io) {
            runCatching {
                // A language's word-forms module only serves other dictionaries, so it is not picked.
                val wordFormsModules = DictionaryModuleCatalog.listInstalledDictionaries(moduleCatalogRepository, dictionaryRepository)
                    .filter { it.providesWordFormsForWholeLanguage }.map { it.abbreviation }
                DictionaryModuleCatalog.listPickerModules(moduleCatalogRepository, dictionaryRepository, windowState.windowKind)
                    .filter { it.abbreviation !in wordFormsModules }
            }.onFailure {
                logger.log("Dictionary modules listing failed: ${it.message.orEmpty()}")
            }.getOrNull()?.firstOrNull()?.abbreviation
        } ?: return
        // The pane is read again after the io hop, since the window may have been closed or
        // changed while modules were listed.
        val dict = dictionaryPane(windowId) ?: return
        val history = PairedTopicNavigationHistory(dict.pairedTopicNavigationHistory)
        // The current history entry's module for the active face is rewritten in place, so no new
        // history step appears.
        history.updateCurrentModule(dict.strongLexiconMode, moduleAbbreviation)
        updateDictionaryWindow(windowId) { windowState ->
            val wd = windowState as WorkspaceWindowContent.Dictionary
            wd.withPairedFaces(
                dictionaryTopic = dict.dictionaryTopic,
                lexiconTopic = dict.lexiconTopic,
                dictionaryModuleAbbreviation = if (dict.strongLexiconMode) dict.dictionaryModuleAbbreviation else moduleAbbreviation,
                lexiconModuleAbbreviation = if (dict.strongLexiconMode) moduleAbbreviation else dict.lexiconModuleAbbreviation,
                pairedTopicNavigationHistory = history.snapshot(),
                navigationRequestId = wd.navigationRequestId + 1L,
                strongLexiconMode = dict.strongLexiconMode,
            )
        }
        persistence.persistWorkspaceNow()
        // The default topic is loaded only when asked for and when the active topic in the pane
        // read after listing is still blank.
        if (!fillDefaultTopic || dict.topic.isNotBlank()) {
            return
        }
        fillDictionaryDefaultTopic(windowId)
    }

    /**
     * Checks the topic is blank both before and after reading module info, so a topic set while
     * the read was in progress is not overwritten. A missing module info or default topic yields
     * an empty string, and nothing is applied.
     */
    private suspend fun fillDictionaryDefaultTopic(windowId: String) {
        val windowState = dictionaryWindowContent(windowId) ?: return
        if (windowState.topic.isNotBlank()) {
            return
        }
        val defaultTopic = withContext(dispatcherProvider.io) {
            dictionaryRepository.readModuleInfo(windowState.moduleAbbreviation)
                ?.defaultTopic
                ?.trim()
                .orEmpty()
        }
        // The second check reads current state; a window removed meanwhile also skips the apply.
        if (defaultTopic.isNotEmpty() && dictionaryWindowContent(windowId)?.topic?.isNotBlank() != true) {
            applyDictionaryTopicTarget(windowId, defaultTopic, pushHistory = true)
        }
    }

    /**
     * Only LEXICON stores a value; for DICTIONARY the prefs come back equal, and the early return
     * below skips the profile update. Blank input or no active profile session also does nothing.
     */
    private fun rememberCurrentDictionaryModuleAbbreviation(
        windowKind: DictionaryWindowKind,
        moduleAbbreviation: String,
    ) {
        val normalizedAbbreviation = moduleAbbreviation.trim()
        if (normalizedAbbreviation.isEmpty()) {
            return
        }
        val session = stateFlow.value.profileSession ?: return

        val currentPrefs = session.profile.prefs
        val updatedPrefs = when (windowKind) {
            DictionaryWindowKind.DICTIONARY -> currentPrefs
            DictionaryWindowKind.LEXICON -> currentPrefs.copy(
                dictionary = currentPrefs.dictionary.copy(
                    currentLexiconAbbreviation = normalizedAbbreviation,
                ),
            )
        }
        if (updatedPrefs == currentPrefs) {
            return
        }

        // Called only when the stored lexicon abbreviation actually differs, so profile change
        // handling is not triggered by a value that is the same.
        profiles.onProfilePrefsChanged(updatedPrefs)
    }

    /**
     * Returns an empty string when there is no profile session or no preference. Language codes
     * affect only the DICTIONARY choice and default to none.
     */
    internal fun profilePreferredDictionaryModuleAbbreviation(
        windowKind: DictionaryWindowKind,
        languageCodes: Iterable<String> = emptyList(),
    ): String {
        val dictionaryPrefs = stateFlow.value.profileSession?.profile?.prefs?.dictionary
        return when (windowKind) {
            DictionaryWindowKind.DICTIONARY -> dictionaryPrefs?.preferredDictionaryAbbreviation(languageCodes)
            DictionaryWindowKind.LEXICON -> dictionaryPrefs?.currentLexiconAbbreviation
        }?.trim().orEmpty()
    }

    /**
     * Takes the non-blank module of the highest-z window of the kind, hidden windows included. If
     * there is none, it uses the profile preference with no language codes.
     */
    internal fun resolvedCurrentDictionaryModuleAbbreviation(
        windowKind: DictionaryWindowKind,
    ): String = stateFlow.value.windows
        .sortedByDescending { it.zIndex }
        .firstNotNullOfOrNull { window ->
            window.dictionaryWindowContent()
                ?.takeIf { it.windowKind == windowKind }
                ?.moduleAbbreviation
                ?.takeIf(String::isNotBlank)
        }
        ?.takeIf(String::isNotBlank)
        ?: profilePreferredDictionaryModuleAbbreviation(windowKind)

    /**
     * Null when the id is unknown or the window holds other content.
     */
    internal fun dictionaryWindowContent(windowId: String): DictionaryWindowContent? =
        stateFlow.value.windows.find { it.id == windowId }?.dictionaryWindowContent()

    /**
     * Returns the concrete Dictionary variant, whose paired-face fields the generic content type
     * does not expose.
     */
    internal fun dictionaryPane(windowId: String): WorkspaceWindowContent.Dictionary? =
        (stateFlow.value.windows.find { it.id == windowId }?.content as? WorkspaceWindowContent.Dictionary)

    /**
     * Windows whose content is not dictionary content are left untouched. The transform may return
     * any content type, and its result replaces the window's content.
     */
    internal fun updateDictionaryWindow(
        windowId: String,
        transform: (DictionaryWindowContent) -> WorkspaceWindowContent,
    ) {
        store.updateWindow(windowId) { window ->
            val windowState = window.dictionaryWindowContent() ?: return@updateWindow window
            window.copy(content = transform(windowState))
        }
    }

    /**
     * Arguments left out keep the current values. Only the active face is rewritten through
     * withActiveFace, and the content must be the Dictionary variant for the cast to succeed.
     */
    internal fun dictionaryWindowCopy(
        content: DictionaryWindowContent,
        moduleAbbreviation: String = content.moduleAbbreviation,
        topic: String = content.topic,
        pairedTopicNavigationHistory: SavedPairedTopicNavigationHistory =
            content.pairedTopicNavigationHistory,
        navigationRequestId: Long = content.navigationRequestId,
    ): WorkspaceWindowContent = (content as WorkspaceWindowContent.Dictionary).withActiveFace(
        moduleAbbreviation = moduleAbbreviation,
        topic = topic,
        pairedTopicNavigationHistory = pairedTopicNavigationHistory,
        navigationRequestId = navigationRequestId,
    )
}
