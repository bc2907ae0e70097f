/*
 * Routes dictionary lookups from the workspace into dictionary windows or dictionary-article
 * balloons. The sources are topic opens, search results, tapped Bible words, word-topic patches
 * and words tapped in module HTML. Every state change goes through the store's shared
 * `MutableStateFlow`, and coroutines run in the store's scope. Window, balloon, preference and
 * layout work is handed to the matching controllers reached through `workspace`. Lookups against
 * the dictionary lookup index first wait for the index to be ready, then run repository calls on
 * the IO dispatcher. Outcomes the UI must react to later, a candidates request or a miss message,
 * are left as pending fields in the UI state and taken out through the consume and clear methods.
 */
package ua.fenvovan.mp.workspace.dictionary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidateHit
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicCandidates
import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.isStrongShapedDictionaryTopic
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupRepository
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupTopicResult
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.bible.BalloonUsage
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.dictionary.window.PairedTopicNavigationHistory
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlDictionaryTopicMiss
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.stripDictionaryLookupAccents
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController
import ua.fenvovan.mp.workspace.layout.WorkspaceLayoutController
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.firstShownDictionaryWindowId
import ua.fenvovan.mp.workspace.model.hasDictionaryWindow
import ua.fenvovan.mp.workspace.model.isBibleWindowMaximized

/**
 * The lookup repository and its indexing coordinator are nullable. Without the repository,
 * hyperlink lookups return null and module HTML word taps are logged and dropped. Without the
 * coordinator, readiness is checked against the repository directly on the IO dispatcher.
 */
class WorkspaceDictionaryLookupController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    internal val moduleCatalogRepository: ModuleCatalogRepository,
    internal val dictionaryRepository: DictionaryRepository,
    private val dictionaryLookupRepository: DictionaryLookupRepository?,
    private val dictionaryLookupIndexingCoordinator: DictionaryLookupIndexingCoordinator?,
    internal val logger: Logger,
    internal val dispatcherProvider: DispatcherProvider,
) {
    /**
     * The store's own scope, so coroutines launched here share the store's lifetime rather than
     * one owned by this controller.
     */
    private val scope: CoroutineScope = store.scope
    /**
     * The same flow the store exposes, so every `update` here is seen by the other workspace
     * controllers that read the store.
     */
    private val stateFlow: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow
    /**
     * These getters read `workspace` on each access instead of caching, so they always resolve to
     * the controllers the view model currently holds.
     */
    internal val dictionaryWindows get() = workspace.dictionaryWindows
    internal val dictionaryBalloon get() = workspace.dictionaryBalloon
    internal val dictionaryPreferences get() = workspace.dictionaryPreferences
    internal val appearance: WorkspaceAppearanceStyleController get() = workspace.appearance
    private val layout: WorkspaceLayoutController get() = workspace.layout

    /**
     * Opens [topic] in the given dictionary window, switching to lexicon mode
     * for strong-only topics and to dictionary mode for word-only topics.
     */
    fun onDictionaryOpenTopic(
        windowId: String,
        topic: String,
        pushHistory: Boolean,
    ) {
        // An unknown window id, or a window whose pane cannot be read, makes the call a silent
        // no-op.
        val pane = dictionaryWindows.dictionaryPane(windowId) ?: return
        // The pair is built against the pane's current module abbreviation, so the topic is
        // interpreted for the module already shown.
        val pair = DictionaryTopicPair.fromSingleTopic(topic, pane.moduleAbbreviation)
        // A strong-only pair forces lexicon mode and a word-only pair forces dictionary mode. A
        // pair with both faces or neither keeps the pane's existing mode.
        val strongLexiconMode = when {
            pair.hasStrong && !pair.hasWord -> true
            pair.hasWord && !pair.hasStrong -> false
            else -> pane.strongLexiconMode
        }
        // `pushHistory` is passed through unchanged; this method itself keeps no history.
        dictionaryWindows.applyDictionaryTopicPair(
            windowId = windowId,
            pair = pair,
            pushHistory = pushHistory,
            strongLexiconMode = strongLexiconMode,
        )
    }

    /**
     * Opens a dictionary topic. A blank [topic] opens the given word or strong
     * topic in the current dictionary or lexicon module; otherwise the topic is
     * resolved in the background.
     */
    fun onOpenDictionaryTopic(topic: String, sourceLanguage: String = "", sourceHyperlinkLanguages: List<String> = emptyList(), preferredWindowId: String? = null, anchorWordKey: BibleWordKey? = null, anchorScrollWordLocation: BibleScrollWordLocation? = null, wordTopic: String = "", strongTopic: String = "", stackBalloonAt: ModuleHtmlWordActivation? = null, balloonModuleAbbreviation: String = "", balloonModuleWindowKind: DictionaryWindowKind = DictionaryWindowKind.DICTIONARY, linkAnchor: ModuleHtmlWordActivation? = null) {
        val normalizedTopic = topic.trim()
        // The pair merges the free topic with the explicit word and strong topics, and its
        // `hasAny`, `hasWord` and `hasStrong` flags drive the branches below.
        val openPair = DictionaryTopicPair.forOpen(
            topic = normalizedTopic,
            wordTopic = wordTopic,
            strongTopic = strongTopic,
        )
        // A blank topic with no word or strong topic has nothing to open.
        if (normalizedTopic.isEmpty() && !openPair.hasAny) {
            return
        }
        // A blank topic means the caller already supplied the faces, so no background resolution
        // is needed and the open happens synchronously.
        if (normalizedTopic.isEmpty()) {
            // Only a strong-only pair picks the lexicon. For example, word "love" plus strong
            // "G25" still opens the dictionary face, with both topics carried along.
            val facePreference = when {
                openPair.hasStrong && !openPair.hasWord -> DictionaryWindowKind.LEXICON
                else -> DictionaryWindowKind.DICTIONARY
            }
            // On this path `stackBalloonAt`, `sourceLanguage`, `sourceHyperlinkLanguages` and the
            // balloon module arguments are not used.
            openResolvedDictionaryTopic(
                windowKind = facePreference,
                moduleAbbreviation = dictionaryWindows.resolvedCurrentDictionaryModuleAbbreviation(facePreference),
                topic = if (facePreference == DictionaryWindowKind.LEXICON) openPair.strongTopic else openPair.wordTopic,
                preferredWindowId = preferredWindowId,
                anchorWordKey = anchorWordKey,
                anchorScrollWordLocation = anchorScrollWordLocation,
                wordTopic = openPair.wordTopic,
                strongTopic = openPair.strongTopic,
                linkAnchor = linkAnchor,
            )
            return
        }
        // A non-blank topic is resolved in a coroutine, so this call returns before anything opens
        // and the effect shows up later through state.
        scope.launch {
            openDictionaryTopicResolved(
                preferredWindowId = preferredWindowId,
                pair = openPair,
                trimmedTopic = normalizedTopic,
                stackBalloonAt = stackBalloonAt,
                sourceLanguage = sourceLanguage,
                sourceHyperlinkLanguages = sourceHyperlinkLanguages,
                anchorWordKey = anchorWordKey,
                anchorScrollWordLocation = anchorScrollWordLocation,
                linkAnchor = linkAnchor,
                balloonModuleAbbreviation = balloonModuleAbbreviation,
                balloonModuleWindowKind = balloonModuleWindowKind,
            )
        }
    }

    /**
     * Looks up a hyperlink [topic] in the dictionary lookup index once it is ready.
     * Returns null when there is no lookup repository or the index is not ready.
     */
    internal suspend fun lookUpHyperlinkTopic(topic: String, sourceModuleAbbreviation: String): DictionaryLookupTopicResult? {
        val indexingCoordinator = dictionaryLookupIndexingCoordinator
        val lookupRepository = dictionaryLookupRepository ?: return null
        // When a coordinator exists, its `prepareDictionaryLookup` decides readiness. Otherwise
        // `isLookupReady` is checked on the IO dispatcher.
        val ready = indexingCoordinator?.prepareDictionaryLookup() ?: withContext(dispatcherProvider.io) {
            isLookupReady(lookupRepository)
        }
        if (!ready) {
            return null
        }
        // The search itself runs on the IO dispatcher as well, so the suspending caller's
        // dispatcher is never blocked by it.
        return withContext(dispatcherProvider.io) {
            searchHyperlinkTopic(
                topic = topic,
                sourceModuleAbbreviation = sourceModuleAbbreviation,
                lookupRepository = lookupRepository,
            )
        }
    }

    /**
     * Opens a search result: pushes a dictionary-article balloon when
     * [pushAncillaryHtmlBalloonStack] is set, otherwise opens it in a balloon
     * or window.
     */
    fun onDictionaryOpenSearchResult(moduleAbbreviation: String, topic: String, preferredWindowId: String? = null, anchorWordKey: BibleWordKey? = null, anchorScrollWordLocation: BibleScrollWordLocation? = null, htmlWordAnchor: ModuleHtmlWordActivation? = null, wordTopic: String = "", strongTopic: String = "", pushAncillaryHtmlBalloonStack: Boolean = false) {
        val normalizedTopic = topic.trim()
        // The module is trimmed but may stay blank; it is passed on as is.
        val normalizedModule = moduleAbbreviation.trim()
        // A blank topic returns before any coroutine is launched.
        if (normalizedTopic.isEmpty()) return
        scope.launch {
            // The window kind is resolved on IO against the result's module. A null resolution
            // falls back to the dictionary face.
            val facePreference = withContext(dispatcherProvider.io) {
                DictionaryTopicWindowKind(
                    controller = this@WorkspaceDictionaryLookupController,
                    balloonModule = normalizedModule,
                    balloonModuleWindowKind = DictionaryWindowKind.DICTIONARY,
                ).resolve() ?: DictionaryWindowKind.DICTIONARY
            }
            // `resolvedModuleAbbreviation` ties the pair to the result's module, so the word and
            // strong topics handed on below are the ones for that module.
            val openPair = DictionaryTopicPair.forOpen(
                topic = normalizedTopic,
                wordTopic = wordTopic,
                strongTopic = strongTopic,
                resolvedModuleAbbreviation = normalizedModule,
            )
            // Pushing onto the ancillary balloon stack skips the balloon-or-window decision
            // entirely. The Bible anchor arguments are unused on this path.
            if (pushAncillaryHtmlBalloonStack) {
                dictionaryBalloon.pushDictionaryArticleBalloonFromHtmlWord(
                    moduleAbbreviation = normalizedModule,
                    topic = normalizedTopic,
                    moduleWindowKind = facePreference,
                    htmlWordAnchor = htmlWordAnchor,
                    preferredWindowId = preferredWindowId,
                    wordTopic = openPair.wordTopic,
                    strongTopic = openPair.strongTopic,
                )
                return@launch
            }
            // Otherwise the profile's balloon preferences and the window layout decide where the
            // result opens.
            openResolvedDictionaryTopic(
                windowKind = facePreference,
                moduleAbbreviation = normalizedModule,
                topic = normalizedTopic,
                preferredWindowId = preferredWindowId,
                anchorWordKey = anchorWordKey,
                anchorScrollWordLocation = anchorScrollWordLocation,
                wordTopic = openPair.wordTopic,
                strongTopic = openPair.strongTopic,
            )
        }
    }

    /**
     * Applies the word and strong topics of a tapped Bible word to every shown
     * dictionary window; only the primary window switches to the target modules.
     */
    fun onBibleWordDictionaryTopicsFanOut(
        wordTopic: String = "",
        strongTopic: String = "",
        wordTargetModuleAbbreviation: String = "",
        strongTargetModuleAbbreviation: String = "",
        wordTopicsByModule: Map<String, String> = emptyMap(),
        strongTopicsByModule: Map<String, String> = emptyMap(),
        wordNeedsCatalogResolve: Boolean = false,
        strongNeedsCatalogResolve: Boolean = false,
        wordCatalogSearchMiss: Boolean = false,
        strongCatalogSearchMiss: Boolean = false,
        applyWordFace: Boolean = true,
        applyStrongFace: Boolean = true,
        ensureTargetFace: DictionaryWindowKind? = null,
        sameModeAsPrimary: Boolean = false,
        activationId: Long = 0L,
    ) {
        // The maximized Bible window is restored before any guard, so even a call that ends up
        // doing nothing leaves the layout restored.
        layout.restoreIfBibleMaximized()
        val normalizedWord = wordTopic.trim()
        val normalizedStrong = strongTopic.trim()
        // The guards below return when no requested face has a topic. For example, applyWordFace
        // with a blank word and applyStrongFace false returns. A blank word with a non-blank
        // strong topic goes on.
        if (!applyWordFace && !applyStrongFace) {
            return
        }
        if (applyWordFace && normalizedWord.isEmpty() && applyStrongFace && normalizedStrong.isEmpty()) {
            return
        }
        if (applyWordFace && normalizedWord.isEmpty() && !applyStrongFace) {
            return
        }
        if (applyStrongFace && normalizedStrong.isEmpty() && !applyWordFace) {
            return
        }
        // This snapshot lists the shown dictionary windows in workspace order and is taken before
        // any window is changed.
        val dictionaryWindowIds = stateFlow.value.windows
            .filter { window -> window.shown && window.content is WorkspaceWindowContent.Dictionary }
            .map { it.id }
        if (dictionaryWindowIds.isEmpty()) {
            return
        }
        // The primary window's face is ensured first, so the mode captured next already reflects
        // `ensureTargetFace`.
        ensureTargetFace?.let { dictionaryWindows.ensurePrimaryDictionaryWindowFace(it, flipHyperlinkWordAction = false) }
        // Capture the primary dictionary window's mode once, before the loop mutates it.
        val primaryDictionaryWindowId = stateFlow.value.windows.firstShownDictionaryWindowId()
        // This is null when there is no shown dictionary window or its pane cannot be read. In
        // that case `sameModeAsPrimary` skips nothing.
        val primaryStrongLexiconMode = primaryDictionaryWindowId
            ?.let { dictionaryWindows.dictionaryPane(it)?.strongLexiconMode }
        for (windowId in dictionaryWindowIds) {
            val pane = dictionaryWindows.dictionaryPane(windowId) ?: continue
            val isPrimaryWindow = windowId == primaryDictionaryWindowId
            // With `sameModeAsPrimary`, a secondary window whose lexicon mode differs from the
            // primary's is left untouched. For example, a primary in lexicon mode skips a
            // secondary in dictionary mode.
            if (sameModeAsPrimary && !isPrimaryWindow && primaryStrongLexiconMode != null && pane.strongLexiconMode != primaryStrongLexiconMode) {
                continue
            }
            // Only the primary window switches to a non-blank target module. Every other window
            // looks up the topic in the module it already shows.
            val targetWordModule = if (!applyWordFace) {
                pane.dictionaryModuleAbbreviation
            } else {
                when {
                    isPrimaryWindow && wordTargetModuleAbbreviation.isNotBlank() -> wordTargetModuleAbbreviation.trim()
                    else -> pane.dictionaryModuleAbbreviation
                }
            }
            val targetStrongModule = if (!applyStrongFace) {
                pane.lexiconModuleAbbreviation
            } else {
                when {
                    isPrimaryWindow && strongTargetModuleAbbreviation.isNotBlank() -> strongTargetModuleAbbreviation.trim()
                    else -> pane.lexiconModuleAbbreviation
                }
            }
            // When the word face is not applied, the pane's word topic is kept. The exception is a
            // word that still needs catalog resolution and is non-blank: then it replaces the
            // pane's topic.
            val perWindowWordTopic = if (!applyWordFace && (!wordNeedsCatalogResolve || normalizedWord.isEmpty())) {
                pane.dictionaryTopic
            } else {
                // A per-module topic for the window's target module wins over the shared topic.
                // For example, {"ModA" to "x"} gives "x" to a window showing ModA and the shared
                // word to the rest.
                wordTopicsByModule[targetWordModule] ?: normalizedWord
            }
            val perWindowStrongTopic = if (!applyStrongFace) {
                pane.lexiconTopic
            } else {
                strongTopicsByModule[targetStrongModule] ?: normalizedStrong
            }
            // Catalog-resolve flags follow the applied faces, or the pane's own flags when a face
            // is left alone. Search-miss flags are raised only on the primary window.
            dictionaryWindows.applyDictionaryTopicPair(
                windowId = windowId,
                pair = DictionaryTopicPair(
                    wordTopic = perWindowWordTopic,
                    strongTopic = perWindowStrongTopic,
                    wordModuleAbbreviation = targetWordModule,
                    strongModuleAbbreviation = targetStrongModule,
                ),
                dictionaryTopicNeedsCatalogResolve = if (!applyWordFace && !wordNeedsCatalogResolve) pane.dictionaryTopicNeedsCatalogResolve else wordNeedsCatalogResolve,
                lexiconTopicNeedsCatalogResolve = if (applyStrongFace) strongNeedsCatalogResolve else pane.lexiconTopicNeedsCatalogResolve,
                dictionaryCatalogSearchMiss = applyWordFace && wordCatalogSearchMiss && isPrimaryWindow,
                lexiconCatalogSearchMiss = applyStrongFace && strongCatalogSearchMiss && isPrimaryWindow,
                activationId = activationId,
            )
        }
    }

    /**
     * Patches only the word topic of the shown dictionary windows and of the top
     * dictionary-article balloon, leaving strong topics as they are.
     *
     * With [revealDictionaryFace], a pending switch to the dictionary face is
     * applied to the waiting window and balloon and then cleared.
     */
    fun onDictionaryWordTopicPatched(wordTopic: String, wordTargetModuleAbbreviation: String = "", wordCatalogSearchMiss: Boolean = false, revealDictionaryFace: Boolean = false) {
        val normalizedWord = wordTopic.trim()
        val normalizedWordModule = wordTargetModuleAbbreviation.trim()
        // Returns only when there is no word, no miss and no reveal. A reveal alone still clears
        // the pending switches below.
        if (normalizedWord.isEmpty() && !wordCatalogSearchMiss && !revealDictionaryFace) return
        // Windows are patched only for a real word or a miss; a pure reveal leaves their topics as
        // they are.
        if (normalizedWord.isNotEmpty() || wordCatalogSearchMiss) {
            stateFlow.value.windows
                .filter { window -> window.shown && window.content is WorkspaceWindowContent.Dictionary }
                .forEach { window ->
                    patchDictionaryWordTopic(
                        windowId = window.id,
                        wordTopic = normalizedWord,
                        wordModuleAbbreviation = normalizedWordModule,
                        wordCatalogSearchMiss = wordCatalogSearchMiss,
                    )
                }
        }
        // The pending switch targets are read before the update below clears them.
        val switchWindowId = if (revealDictionaryFace) stateFlow.value.pendingWordFaceSwitchWindowId else null
        // A pending balloon switch is ignored on a search miss, so a lexicon balloon does not flip
        // to a dictionary face with no word behind it.
        val switchBalloon = revealDictionaryFace && !wordCatalogSearchMiss && stateFlow.value.pendingBalloonSwitchToDictionaryFace
        // Only the top balloon of the dictionary-article stack is patched; lower balloons keep
        // their topics.
        stateFlow.update { state ->
            val balloon = state.dictionaryArticleBalloonStack.top
            val patchedStack = if (balloon == null) {
                state.dictionaryArticleBalloonStack
            } else {
                // A blank word, as on a miss, keeps the balloon's current word topic.
                val updatedWord = normalizedWord.ifBlank { balloon.wordTopic }
                // A dictionary balloon takes the new word as its shown topic and the new module
                // when one is given. A lexicon balloon keeps its module and topic and only records
                // the word.
                val withWord = balloon.copy(
                    moduleAbbreviation = if (balloon.moduleWindowKind == DictionaryWindowKind.DICTIONARY && normalizedWordModule.isNotBlank()) normalizedWordModule else balloon.moduleAbbreviation,
                    topic = if (balloon.moduleWindowKind == DictionaryWindowKind.DICTIONARY) updatedWord else balloon.topic,
                    wordTopic = updatedWord,
                )
                // A lexicon balloon flips to its dictionary face only when a balloon switch was
                // pending, a reveal was requested and the word was found; that face opens the
                // dictionary the word was found in, as a dictionary balloon does above.
                val patched = if (switchBalloon && withWord.moduleWindowKind == DictionaryWindowKind.LEXICON) withWord.switchedFace().let { it.copy(moduleAbbreviation = normalizedWordModule.ifBlank { it.moduleAbbreviation }) } else withWord
                // `replaceTop` swaps only the top entry, so the stack keeps the same depth.
                state.dictionaryArticleBalloonStack.replaceTop(patched)
            }
            // The pending switch fields are cleared only when a reveal was requested; otherwise
            // they wait for a later call.
            state.copy(
                dictionaryArticleBalloonStack = patchedStack,
                pendingWordFaceSwitchWindowId = if (revealDictionaryFace) null else state.pendingWordFaceSwitchWindowId,
                pendingBalloonSwitchToDictionaryFace = if (revealDictionaryFace) false else state.pendingBalloonSwitchToDictionaryFace,
            )
        }
        // The window switch happens after the state update, through the preference controller, by
        // turning strong lexicon mode off.
        if (switchWindowId != null) {
            dictionaryPreferences.applyDictionaryStrongLexiconMode(switchWindowId, false)
        }
    }

    /**
     * Rewrites the current word entry of one window's paired-topic history and writes it back
     * together with the window's dictionary topic. The lexicon side and the current mode are kept,
     * the navigation request id goes up by one, and the workspace is persisted.
     */
    private fun patchDictionaryWordTopic(
        windowId: String,
        wordTopic: String,
        wordModuleAbbreviation: String,
        wordCatalogSearchMiss: Boolean,
    ) {
        val pane = dictionaryWindows.dictionaryPane(windowId) ?: return
        // The history is rebuilt from the pane's stored snapshot and written back below as a new
        // snapshot.
        val history = PairedTopicNavigationHistory(pane.pairedTopicNavigationHistory)
        // Only the primary shown dictionary window may move to the found module; other windows
        // pass an empty module.
        val targetWordModule = wordModuleAbbreviation
            .takeIf { it.isNotBlank() && dictionaryWindows.isPrimaryShownDictionaryWindow(windowId) }
            .orEmpty()
        history.updateCurrentWordTopic(wordTopic, targetWordModule)
        val pair = history.currentPair()
        // A blank module in the history's current pair falls back to the module the pane already
        // shows.
        val effectiveWordModule = pair.wordModuleAbbreviation.ifBlank { pane.dictionaryModuleAbbreviation }
        // The cast relies on `dictionaryPane` having found this window a dictionary pane above.
        dictionaryWindows.updateDictionaryWindow(windowId) { content ->
            val dictionary = content as WorkspaceWindowContent.Dictionary
            dictionary.withPairedFaces(
                dictionaryTopic = pair.wordTopic,
                lexiconTopic = dictionary.lexiconTopic,
                dictionaryModuleAbbreviation = effectiveWordModule,
                lexiconModuleAbbreviation = dictionary.lexiconModuleAbbreviation,
                pairedTopicNavigationHistory = history.snapshot(),
                navigationRequestId = dictionary.navigationRequestId + 1L,
                strongLexiconMode = dictionary.strongLexiconMode,
                lexiconTopicNeedsCatalogResolve = dictionary.lexiconTopicNeedsCatalogResolve,
                dictionaryCatalogSearchMiss = wordCatalogSearchMiss && dictionaryWindows.isPrimaryShownDictionaryWindow(windowId),
                lexiconCatalogSearchMiss = dictionary.lexiconCatalogSearchMiss,
            )
        }
        // Persistence runs after each window patch, so patching n windows persists n times.
        persistence.persistWorkspaceNow()
        // The pane value is the one read before the update. A missing dictionary module is filled
        // only in dictionary mode and only for a non-blank word.
        if (!pane.strongLexiconMode && pair.wordTopic.isNotBlank()) {
            dictionaryWindows.fillDictionaryModuleWhenMissing(windowId)
        }
    }

    internal fun openResolvedDictionaryTopic(windowKind: DictionaryWindowKind, moduleAbbreviation: String, topic: String, preferredWindowId: String?, anchorWordKey: BibleWordKey? = null, anchorScrollWordLocation: BibleScrollWordLocation? = null, wordTopic: String = "", strongTopic: String = "", linkAnchor: ModuleHtmlWordActivation? = null) {
        // With no profile loaded, both balloon preferences below default to true.
        val balloonPrefs = stateFlow.value.profileSession?.profile?.prefs?.bible?.balloon
        val shouldOpenInBalloon = BalloonUsage.shouldOpenDictionaryTopicInBalloon(
            openingInBalloonForTopicKind = if (topic.isStrongShapedDictionaryTopic()) {
                balloonPrefs?.openingInBalloonStrongTopic ?: true
            } else {
                balloonPrefs?.openingInBalloonDictionaryTopic ?: true
            },
            hasMatchingKindWindow = stateFlow.value.windows.hasDictionaryWindow(windowKind),
            isBibleWindowMaximized = stateFlow.value.windows.isBibleWindowMaximized(
                maximizedWindowId = stateFlow.value.maximizedWindowId,
            ),
        )
        // A balloon opens anchored to the Bible word, scroll location or HTML link that triggered
        // it.
        if (shouldOpenInBalloon) {
            dictionaryBalloon.showDictionaryArticleBalloon(
                moduleAbbreviation = moduleAbbreviation,
                topic = topic,
                moduleWindowKind = windowKind,
                preferredWindowId = preferredWindowId,
                wordTopic = wordTopic,
                strongTopic = strongTopic,
                anchorWordKey = anchorWordKey,
                anchorScrollWordLocation = anchorScrollWordLocation,
                htmlWordAnchor = linkAnchor,
            )
        } else {
            // The window path passes no anchors, only the module, topic and paired topics.
            dictionaryWindows.openDictionaryTopicInWindowKind(
                windowKind = windowKind,
                moduleAbbreviation = moduleAbbreviation,
                topic = topic,
                preferredWindowId = preferredWindowId,
                wordTopic = wordTopic,
                strongTopic = strongTopic,
            )
        }
    }

    /**
     * Looks up a word tapped in module HTML: a single hit opens a balloon,
     * several hits publish a candidates request, and no hit publishes a miss.
     */
    fun onModuleHtmlWordActivated(activation: ModuleHtmlWordActivation, sourceModuleAbbreviation: String = "", preferredWindowId: String? = null) {
        // The word is trimmed before accents are stripped, and the stripped form is used for the
        // lookup, the logs and any miss message.
        val normalizedWord = stripDictionaryLookupAccents(activation.word.trim())
        if (normalizedWord.isEmpty()) {
            return
        }
        // Only an explicit false preference disables the lookup; missing profile prefs let it run.
        if (stateFlow.value.profileSession?.profile?.prefs?.bible?.interaction?.lookupTappedAncillaryWindowWords == false) {
            return
        }
        val repository = dictionaryLookupRepository
        if (repository == null) {
            logger.log("ModuleHtml word lookup skipped: no dictionaryLookupRepository ($normalizedWord)")
            return
        }
        // With no source module given, the top balloon's module is used, and with no balloon it
        // stays blank.
        val effectiveSourceModule = sourceModuleAbbreviation.trim().ifBlank {
            stateFlow.value.dictionaryArticleBalloonStack.top?.moduleAbbreviation.orEmpty()
        }
        logger.log("ModuleHtml word activated: $normalizedWord (source=$effectiveSourceModule)")
        // Everything after this point runs in a coroutine, so the tap returns at once.
        scope.launch {
            val indexingCoordinator = dictionaryLookupIndexingCoordinator
            val ready = indexingCoordinator?.prepareDictionaryLookup() ?: withContext(dispatcherProvider.io) {
                isLookupReady(repository)
            }
            if (!ready) {
                logger.log("ModuleHtml word lookup not ready: $normalizedWord")
                // When the index is not ready, a miss is published with an empty language code.
                stateFlow.update { it.copy(pendingModuleHtmlDictionaryTopicMissMessage = ModuleHtmlDictionaryTopicMiss(normalizedWord, "")) }
                return@launch
            }
            val prefs = stateFlow.value.profileSession?.profile?.prefs
            // The Bible module comes from the preferred window when it is a Bible window with a
            // non-blank module. Otherwise it falls back to the profile's primary Bible, or "" when
            // there is none.
            val primaryBibleAbbr = preferredWindowId
                ?.let { windowId -> (stateFlow.value.windows.find { it.id == windowId }?.content as? WorkspaceWindowContent.Bible)?.moduleAbbreviation }
                ?.ifBlank { null }
                ?: prefs?.workspace?.primaryBibleModuleAbbreviation.orEmpty()
            val bibleLanguages = if (primaryBibleAbbr.isBlank()) emptyList() else {
                withContext(dispatcherProvider.io) { moduleHtmlBibleLanguages(primaryBibleAbbr) }
            }
            val bibleHyperlinkLanguages = if (primaryBibleAbbr.isBlank()) emptyList() else {
                withContext(dispatcherProvider.io) { moduleHtmlBibleHyperlinkLanguages(primaryBibleAbbr) }
            }
            // An article language of the source module takes precedence. When one is found, the
            // source hyperlink languages are not read at all.
            val articleLanguage = if (effectiveSourceModule.isBlank()) null else {
                withContext(dispatcherProvider.io) { resolveArticleLanguage(effectiveSourceModule) }
            }
            val sourceHyperlinkLanguages = if (articleLanguage != null || effectiveSourceModule.isBlank()) emptyList() else {
                withContext(dispatcherProvider.io) { moduleHtmlSourceLanguages(effectiveSourceModule) }
            }
            // With an article language A the list is just [A]. Otherwise, for Bible [uk], Bible
            // hyperlinks [en] and source [en, de], it becomes [uk, en, de].
            val latinDictionaryLanguages = if (articleLanguage != null) {
                listOf(articleLanguage)
            } else {
                (bibleLanguages + bibleHyperlinkLanguages + sourceHyperlinkLanguages).distinct()
            }
            // The Bible-token language is the article language, else the first Bible language,
            // else null and then "" at the call below.
            val bibleTokenLanguage = articleLanguage ?: bibleLanguages.firstOrNull()
            val resolvedHyperlinkLanguages = if (articleLanguage != null) emptyList() else {
                (bibleHyperlinkLanguages + sourceHyperlinkLanguages).distinct()
            }
            // The miss message language follows the article language, then the first source
            // hyperlink language, then the first Bible language, then "".
            val effectiveWordLanguageCode = articleLanguage
                ?: sourceHyperlinkLanguages.firstOrNull()
                ?: bibleLanguages.firstOrNull().orEmpty()
            // The preferred dictionary is picked for the article language when known, otherwise
            // for the Bible languages. A missing preference becomes "".
            val preferredDictionaryModuleAbbreviation =
                prefs?.dictionary?.preferredDictionaryAbbreviation(
                    if (articleLanguage != null) listOf(articleLanguage) else bibleLanguages,
                )
                    .orEmpty()
            val preferredLexiconModuleAbbreviation =
                prefs?.dictionary?.currentLexiconAbbreviation.orEmpty()
            // The index search runs on IO with the accent-stripped word and the language lists
            // built above.
            val results = withContext(dispatcherProvider.io) {
                moduleHtmlWordTopicResults(
                    lookupRepository = repository,
                    word = normalizedWord,
                    lookupBibleLanguage = bibleTokenLanguage.orEmpty(),
                    lookupHyperlinkLanguages = resolvedHyperlinkLanguages,
                    dictionaryLanguages = latinDictionaryLanguages,
                    preferredDictionary = preferredDictionaryModuleAbbreviation,
                    preferredLexicon = preferredLexiconModuleAbbreviation,
                )
            }
            val hits = results.map { result -> DictionaryTopicCandidateHit(result.topic, result.moduleAbbreviation) }
            // Hits are grouped before deciding. A single hit opens directly, several groups ask
            // the user to choose, and anything else counts as a miss.
            val groups = DictionaryTopicCandidates.groupHits(hits)
            val hit = DictionaryTopicCandidates.uniqueHitOrNull(groups)
            when {
                hit != null -> {
                    // The window kind comes from the first result matching the unique hit,
                    // defaulting to the dictionary face.
                    val resolvedKind = results.firstOrNull { it.moduleAbbreviation == hit.moduleAbbreviation && it.topic == hit.topic }?.windowKind
                        ?: DictionaryWindowKind.DICTIONARY
                    // Only the face matching the resolved kind gets the topic. For example, a
                    // lexicon hit "G25" yields word "" and strong "G25".
                    val resolvedWordTopic = if (resolvedKind == DictionaryWindowKind.DICTIONARY) hit.topic else ""
                    val resolvedStrongTopic = if (resolvedKind == DictionaryWindowKind.LEXICON) hit.topic else ""
                    dictionaryBalloon.pushDictionaryArticleBalloonFromHtmlWord(
                        moduleAbbreviation = hit.moduleAbbreviation,
                        topic = hit.topic,
                        moduleWindowKind = resolvedKind,
                        htmlWordAnchor = activation,
                        preferredWindowId = preferredWindowId,
                        wordTopic = resolvedWordTopic,
                        strongTopic = resolvedStrongTopic,
                    )
                }
                // The candidates request needs a window: the preferred one, else the first shown
                // Bible window. With neither, the result is dropped without a message.
                DictionaryTopicCandidates.isMultiHit(groups) -> {
                    val candidatesWindowId = preferredWindowId
                        ?: stateFlow.value.windows.firstOrNull { it.shown && it.content is WorkspaceWindowContent.Bible }?.id
                        ?: return@launch
                    stateFlow.update {
                        it.copy(
                            pendingModuleHtmlDictionaryTopicCandidates = DictionaryTopicCandidatesRequest(
                                windowId = candidatesWindowId,
                                queryLabel = normalizedWord,
                                groups = groups,
                                htmlWordAnchor = activation,
                                preferredDictionaryAbbreviation = preferredDictionaryModuleAbbreviation,
                                preferredLexiconAbbreviation = preferredLexiconModuleAbbreviation,
                            ),
                        )
                    }
                }
                else -> {
                    // The miss log lists the languages tried, the source module and the Bible
                    // module.
                    logger.log(
                        "ModuleHtml word lookup miss: $normalizedWord " +
                            "(langs=$latinDictionaryLanguages source=$effectiveSourceModule bible=$primaryBibleAbbr)",
                    )
                    // The miss message stays in state until
                    // `clearPendingModuleHtmlDictionaryTopicMissMessage` removes it.
                    stateFlow.update {
                        it.copy(
                            pendingModuleHtmlDictionaryTopicMissMessage = ModuleHtmlDictionaryTopicMiss(
                                word = normalizedWord,
                                languageCode = effectiveWordLanguageCode,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Languages of a module shown as HTML: for a dictionary its language,
     * article language and hyperlink languages; otherwise the language of an
     * installed commentary with that abbreviation. Empty when the abbreviation
     * is blank or unknown, or when reading the module fails.
     */
    internal suspend fun resolveModuleHtmlSourceLanguages(moduleAbbreviation: String): List<String> {
        // Blank input returns an empty list without touching either repository.
        val trimmed = moduleAbbreviation.trim()
        if (trimmed.isEmpty()) return emptyList()
        // Any exception from either repository read turns into an empty list.
        return runCatching {
            val dictionaryInfo = dictionaryRepository.readModuleInfo(trimmed)
            // Dictionary info is tried first. The commentary catalog is consulted only when no
            // dictionary with that abbreviation exists.
            if (dictionaryInfo != null) {
                (moduleLanguageCodes(dictionaryInfo.language) +
                    moduleLanguageCodes(dictionaryInfo.articlesLanguage) +
                    dictionaryInfo.hyperlinkLanguages)
                    .distinct()
            } else {
                val commentaryDetails = moduleCatalogRepository
                    .installedModuleDetails(ModuleKind.COMMENTARY, trimmed)
                // A commentary contributes only its module language codes.
                commentaryDetails?.let { moduleLanguageCodes(it.language) }.orEmpty()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Returns the pending candidates request and clears it, so a later call returns null until a
     * new request is published.
     */
    fun consumePendingModuleHtmlDictionaryTopicCandidates(): DictionaryTopicCandidatesRequest? {
        val request = stateFlow.value.pendingModuleHtmlDictionaryTopicCandidates
            ?: return null
        stateFlow.update { it.copy(pendingModuleHtmlDictionaryTopicCandidates = null) }
        return request
    }

    /**
     * Clears the miss message published by a module HTML word lookup, whether it came from an
     * unready index or a real miss.
     */
    fun clearPendingModuleHtmlDictionaryTopicMissMessage() {
        stateFlow.update { it.copy(pendingModuleHtmlDictionaryTopicMissMessage = null) }
    }

}
