/*
 * Keeps profile preferences that tie dictionary and lexicon modules to Bible reading in step with
 * user actions. These preferences cover the preferred dictionary per language, the current
 * lexicon, the stored Strong replacement lexicon, and the hyperlink word action that follows a
 * Dictionary window's face. Each entry point reads the current state snapshot, builds a changed
 * copy of the prefs and passes it to profiles.onProfilePrefsChanged. Work that needs module info
 * or resolution runs in coroutines on the store's scope, with repository reads on the io
 * dispatcher. Toggling a face updates the window through the store, may flip the hyperlink action,
 * fills a missing module and persists the workspace at once. Pending flags are left in state for
 * other code to pick up and clear.
 */
package ua.fenvovan.mp.workspace.dictionary

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.dictionary.StrongReplacementLexiconSelector
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.profile.bible.BibleWordAction
import ua.fenvovan.mp.feature.bible.window.PendingLazyDictionaryFaceResolve
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

internal class WorkspaceDictionaryPreferenceController(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    private val dictionaryRepository: DictionaryRepository,
    private val strongReplacementLexiconSelector: StrongReplacementLexiconSelector?,
    private val dispatcherProvider: DispatcherProvider
) {
    /**
     * Scope and state flow are shared with the store, so coroutines and updates here act on the
     * same workspace state as the other workspace controllers.
     */
    private val scope = store.scope
    private val stateFlow = store.stateFlow
    /**
     * These getters read the workspace's sub-controllers on each access instead of caching them.
     */
    private val appearance get() = workspace.appearance
    private val dictionaryBalloon get() = workspace.dictionaryBalloon
    private val dictionaryWindows get() = workspace.dictionaryWindows
    private val profiles get() = workspace.profiles

    /**
     * Nothing happens when no selector was injected or no replacement lexicon is stored. Otherwise
     * the selector resolves the stored abbreviation for the UI language in a coroutine.
     */
    fun onEnsureStrongReplacementLexicon(uiLanguageCode: String) {
        val selector = strongReplacementLexiconSelector ?: return
        val stored = currentStrongReplacementLexicon() ?: return
        scope.launch {
            val resolved = selector.resolve(stored, uiLanguageCode)
            // Prefs are read again after the suspending resolve because the profile may have
            // changed while it ran.
            val prefs = stateFlow.value.profileSession?.profile?.prefs ?: return@launch
            // If the stored abbreviation changed meanwhile, the resolved value is dropped so it
            // cannot overwrite the newer choice.
            if (prefs.bible.strongShowing.replacementLexiconAbbreviation != stored) return@launch
            if (resolved == stored) return@launch
            profiles.onProfilePrefsChanged(
                prefs.copy(bible = prefs.bible.copy(strongShowing = prefs.bible.strongShowing.copy(replacementLexiconAbbreviation = resolved)))
            )
        }
    }

    private fun currentStrongReplacementLexicon(): String? {
        return stateFlow.value.profileSession?.profile?.prefs?.bible?.strongShowing?.replacementLexiconAbbreviation
    }

    /**
     * Explicit choice: blank input is ignored. Choosing the module that is already preferred
     * clears the preference, so repeated calls toggle it on and off.
     */
    fun onSetPreferredDictionary(windowKind: DictionaryWindowKind, moduleAbbreviation: String) {
        val trimmed = moduleAbbreviation.trim()
        if (trimmed.isEmpty()) return
        scope.launch {
            storePreferredDictionary(windowKind, trimmed, clearWhenAlreadyPreferred = true, flipHyperlink = true)
        }
    }

    fun onAutoMarkPreferredDictionary(
        windowKind: DictionaryWindowKind?,
        moduleAbbreviation: String,
        flipHyperlink: Boolean
    ) {
        val trimmed = moduleAbbreviation.trim()
        // Automatic marking needs the profile's autoMarkingSelectedAsPreferred flag. Unlike the
        // explicit path, it never clears an existing preference.
        val autoMarkEnabled = stateFlow.value.profileSession?.profile?.prefs?.dictionary?.autoMarkingSelectedAsPreferred == true
        if (trimmed.isEmpty() || !autoMarkEnabled) return
        scope.launch {
            // Without a given window kind, the module's type on disk decides it. An unknown
            // module, or a type with no target window kind, ends the coroutine silently.
            val resolvedWindowKind = windowKind ?: withContext(dispatcherProvider.io) {
                dictionaryRepository.readModuleInfo(trimmed)?.type?.targetWindowKind()
            } ?: return@launch
            storePreferredDictionary(resolvedWindowKind, trimmed, clearWhenAlreadyPreferred = false, flipHyperlink = flipHyperlink)
        }
    }

    private suspend fun storePreferredDictionary(
        windowKind: DictionaryWindowKind,
        moduleAbbreviation: String,
        clearWhenAlreadyPreferred: Boolean,
        flipHyperlink: Boolean
    ) {
        // Example: a DICTIONARY module "abc" whose language codes give ["uk"]. If the preference
        // for those codes is already "ABC", the case-insensitive match either returns early
        // (auto-mark) or sets nextPreferred to "" (explicit). Otherwise "abc" becomes the
        // preference.
        val prefs = stateFlow.value.profileSession?.profile?.prefs ?: return
        // Only dictionaries are keyed by language. The lexicon preference is a single value, so
        // its language codes stay empty.
        val languageCodes = if (windowKind == DictionaryWindowKind.DICTIONARY) {
            dictionaryPreferenceLanguageCodes(moduleAbbreviation)
        } else {
            emptyList()
        }
        val currentPreferred = when (windowKind) {
            DictionaryWindowKind.DICTIONARY -> prefs.dictionary.preferredDictionaryAbbreviation(languageCodes)
            DictionaryWindowKind.LEXICON -> prefs.dictionary.currentLexiconAbbreviation.trim()
        }
        if (currentPreferred.equals(moduleAbbreviation, ignoreCase = true) && !clearWhenAlreadyPreferred) {
            return
        }
        val nextPreferred = if (currentPreferred.equals(moduleAbbreviation, ignoreCase = true)) "" else moduleAbbreviation
        // The key is chosen from the codes before the prefs are rewritten, so a clear targets the
        // same language entry that supplied currentPreferred.
        val languageCode = preferredDictionaryLanguageKey(
            byLanguage = prefs.dictionary.preferredDictionariesByLanguage,
            languageCodes = languageCodes
        )
        rememberPreferredDictionaryModule(
            windowKind = windowKind,
            moduleAbbreviation = nextPreferred,
            moduleLanguage = languageCode,
            flipHyperlink = flipHyperlink && nextPreferred.isNotEmpty()
        )
        // The balloon's cached preferred abbreviations are refreshed after the prefs change.
        dictionaryBalloon.refreshDictionaryBalloonPreferredAbbreviations()
    }

    /**
     * The language of the Bible being read wins. The dictionary module's own language is used only
     * when no Bible language can be found.
     */
    private suspend fun dictionaryPreferenceLanguageCodes(moduleAbbreviation: String): List<String> {
        val bibleLanguages = activeBibleLanguageCodesForDictionaryPreference()
        if (bibleLanguages.isNotEmpty()) return bibleLanguages
        val dictionaryLanguage = withContext(dispatcherProvider.io) {
            dictionaryRepository.readModuleInfo(moduleAbbreviation)?.language.orEmpty()
        }
        return ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes(dictionaryLanguage)
    }

    /**
     * The Bible window is picked in this order: the source window of the top article balloon
     * (shown or not), then the active shown window, then the first shown Bible window. The module
     * falls back to the primary Bible pref when the window's abbreviation is blank or no window is
     * found.
     */
    internal suspend fun activeBibleLanguageCodesForDictionaryPreference(): List<String> {
        val state = stateFlow.value
        val balloonSourceId = state.dictionaryArticleBalloonStack.top?.sourceWindowId
        val sourceWindow = state.windows.firstOrNull { window ->
            window.id == balloonSourceId && window.content is ua.fenvovan.mp.workspace.model.WorkspaceWindowContent.Bible
        }
        val activeShownWindow = state.windows.firstOrNull { window ->
            val activeWindowId = state.profileSession?.profile?.workspace?.activeWindowId
            window.id == activeWindowId &&
                window.shown &&
                window.content is ua.fenvovan.mp.workspace.model.WorkspaceWindowContent.Bible
        }
        val fallbackWindow = state.windows.firstOrNull { window ->
            window.shown && window.content is ua.fenvovan.mp.workspace.model.WorkspaceWindowContent.Bible
        }
        val bibleWindow = sourceWindow ?: activeShownWindow ?: fallbackWindow
        val bibleContent = bibleWindow?.content as? ua.fenvovan.mp.workspace.model.WorkspaceWindowContent.Bible
        val moduleAbbreviation = bibleContent?.moduleAbbreviation?.trim()
            .orEmpty()
            .ifBlank { state.profileSession?.profile?.prefs?.workspace?.primaryBibleModuleAbbreviation.orEmpty() }
            .trim()
        if (moduleAbbreviation.isEmpty()) return emptyList()
        // Without a Bible window the book number is null, and the language is looked up for the
        // module as a whole.
        val bookNumber = bibleContent?.currentBibleReference()?.bookNumber
        val language = appearance.bibleModuleLanguage(moduleAbbreviation, bookNumber)
        return moduleLanguageCodes(language.orEmpty())
    }

    /**
     * Example: byLanguage {"UK" to "X"} with codes ["uk", "ru"] returns "UK", the existing key's
     * own spelling. With no non-blank match it returns the first code ("uk"), and with no codes it
     * returns "".
     */
    private fun preferredDictionaryLanguageKey(
        byLanguage: Map<String, String>,
        languageCodes: List<String>
    ): String {
        for (code in languageCodes) {
            val key = byLanguage.keys.firstOrNull { it.equals(code, ignoreCase = true) }
            if (key != null && byLanguage[key].orEmpty().isNotBlank()) return key
        }
        return languageCodes.firstOrNull().orEmpty()
    }

    /**
     * Uses the window's own kind and module and goes through the explicit path, so choosing the
     * current preference again clears it.
     */
    fun onSetPreferredDictionaryForWindow(windowId: String) {
        val content = dictionaryWindows.dictionaryWindowContent(windowId) ?: return
        val abbreviation = content.moduleAbbreviation.trim()
        if (abbreviation.isEmpty()) return
        onSetPreferredDictionary(content.windowKind, abbreviation)
    }

    private fun rememberPreferredDictionaryModule(
        windowKind: DictionaryWindowKind,
        moduleAbbreviation: String,
        moduleLanguage: String = "",
        flipHyperlink: Boolean
    ) {
        // An empty abbreviation clears the stored dictionary or lexicon preference. moduleLanguage
        // defaults to "", which is also what lexicons pass.
        val trimmed = moduleAbbreviation.trim()
        val profileSession = stateFlow.value.profileSession ?: return
        val prefs = profileSession.profile.prefs
        var nextPrefs = when (windowKind) {
            DictionaryWindowKind.DICTIONARY -> prefs.copy(
                dictionary = prefs.dictionary.withPreferredDictionaryForLanguage(moduleLanguage, trimmed)
            )
            DictionaryWindowKind.LEXICON -> prefs.copy(
                dictionary = prefs.dictionary.copy(currentLexiconAbbreviation = trimmed)
            )
        }
        // Setting a lexicon pushes the hyperlink action toward lexicons first, and setting a
        // dictionary pushes it toward dictionaries first. Other hyperlink actions stay as they
        // are.
        if (flipHyperlink && trimmed.isNotEmpty()) {
            val wa = nextPrefs.bible.interaction.bibleWordActions
            val switched = flippedHyperlinkWordAction(wa.hyperlink, targetLexicon = windowKind == DictionaryWindowKind.LEXICON)
            if (switched != null) {
                nextPrefs = nextPrefs.copy(
                    bible = nextPrefs.bible.copy(
                        interaction = nextPrefs.bible.interaction.copy(
                            bibleWordActions = wa.copy(hyperlink = switched)
                        )
                    )
                )
            }
        }
        // Unchanged prefs are not passed on, which avoids a redundant profile change.
        if (nextPrefs != prefs) {
            profiles.onProfilePrefsChanged(nextPrefs)
        }
    }

    // Toggles a Dictionary window between its dictionary face and its Strong lexicon face.
    fun onToggleDictionaryStrongLexiconMode(windowId: String) {
        val window = stateFlow.value.windows.firstOrNull { it.id == windowId } ?: return
        val content = window.content as? WorkspaceWindowContent.Dictionary ?: return
        val nextStrongLexiconMode = !content.strongLexiconMode
        // Switching to the dictionary face with a blank topic that still needs catalog resolution.
        if (!nextStrongLexiconMode && content.dictionaryTopicNeedsCatalogResolve && content.dictionaryTopic.isBlank()) {
            stateFlow.update { it.copy(pendingWordFaceSwitchWindowId = windowId) }
        }
        // The face is applied first so the pane read next reflects the new mode.
        applyDictionaryStrongLexiconMode(windowId, nextStrongLexiconMode)
        val updated = dictionaryWindows.dictionaryPane(windowId) ?: return
        // The new face's topic still needs catalog resolution: queue a lazy resolve.
        if (updated.activeTopicNeedsCatalogResolve && updated.topic.isNotBlank()) {
            stateFlow.update {
                it.copy(
                    pendingLazyDictionaryFaceResolve = PendingLazyDictionaryFaceResolve(
                        updated.strongLexiconMode,
                        updated.topic,
                        updated.dictionaryTopic,
                        updated.lexiconTopic
                    )
                )
            }
        }
    }

    // With a lexicon balloon on top, flag that its face should switch once the word forms arrive.
    fun onAwaitWordFormsThenSwitchDictionaryBalloonFace() {
        // Does nothing unless a balloon is on top and it shows a lexicon module.
        val balloon = stateFlow.value.dictionaryArticleBalloonStack.top ?: return
        if (balloon.moduleWindowKind != DictionaryWindowKind.LEXICON) return
        stateFlow.update { it.copy(pendingBalloonSwitchToDictionaryFace = true) }
    }

    /**
     * Does nothing for unknown or non-Dictionary windows, or when the window is already in the
     * requested mode.
     */
    internal fun applyDictionaryStrongLexiconMode(windowId: String, nextStrongLexiconMode: Boolean) {
        val window = stateFlow.value.windows.firstOrNull { it.id == windowId } ?: return
        val content = window.content as? WorkspaceWindowContent.Dictionary ?: return
        if (content.strongLexiconMode == nextStrongLexiconMode) return
        // Switch the window's face.
        store.updateWindow(windowId) { current ->
            val dictionary = current.content as? WorkspaceWindowContent.Dictionary ?: return@updateWindow current
            current.copy(content = dictionary.withStrongLexiconMode(nextStrongLexiconMode))
        }
        // Keep the hyperlink word action in line with the face of the primary shown Dictionary window.
        if (dictionaryWindows.isPrimaryShownDictionaryWindow(windowId)) {
            flipHyperlinkWordActionForDictionaryMode(nextStrongLexiconMode)
        }
        // After the switch, the window gets a module if the new face has none.
        dictionaryWindows.fillDictionaryModuleWhenMissing(windowId)
        // The workspace is persisted right away instead of waiting for a deferred save.
        persistence.persistWorkspaceNow()
    }

    /**
     * Called once the pending lazy face resolve set by the toggle has been handled.
     */
    fun clearPendingLazyDictionaryFaceResolve() {
        stateFlow.update { it.copy(pendingLazyDictionaryFaceResolve = null) }
    }

    // Swaps the hyperlink word action between the two alternating dictionary/lexicon orders;
    // any other action is left untouched.
    internal fun flipHyperlinkWordActionForDictionaryMode(strongLexiconMode: Boolean) {
        // No profile session means no prefs to change, so the call returns.
        val profileSession = stateFlow.value.profileSession ?: return
        val prefs = profileSession.profile.prefs
        val switched = flippedHyperlinkWordAction(
            current = prefs.bible.interaction.bibleWordActions.hyperlink,
            targetLexicon = strongLexiconMode
        ) ?: return
        profiles.onProfilePrefsChanged(
            prefs.copy(
                bible = prefs.bible.copy(
                    interaction = prefs.bible.interaction.copy(
                        bibleWordActions = prefs.bible.interaction.bibleWordActions.copy(hyperlink = switched)
                    )
                )
            )
        )
    }

    /**
     * Example: targetLexicon true with DICTIONARIES_THEN_STRONG_LEXICONS gives
     * STRONG_LEXICONS_THEN_DICTIONARIES, and the reverse pair swaps back. Any other combination
     * gives null, which callers treat as no change.
     */
    private fun flippedHyperlinkWordAction(current: BibleWordAction, targetLexicon: Boolean): BibleWordAction? =
        when {
            targetLexicon && current == BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS -> BibleWordAction.STRONG_LEXICONS_THEN_DICTIONARIES
            !targetLexicon && current == BibleWordAction.STRONG_LEXICONS_THEN_DICTIONARIES -> BibleWordAction.DICTIONARIES_THEN_STRONG_LEXICONS
            else -> null
        }

    /**
     * Returns the abbreviation of the first shown Bible window in list order, not necessarily the
     * active one. It returns null when there is no such window or its abbreviation is blank.
     */
    internal fun activeShownBibleModuleAbbreviation(): String? =
        stateFlow.value.windows.firstOrNull { window ->
            window.shown && window.content is WorkspaceWindowContent.Bible
        }?.let { window ->
            (window.content as WorkspaceWindowContent.Bible).moduleAbbreviation
        }?.takeIf { it.isNotBlank() }
}
