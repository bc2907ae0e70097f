/*
 * Keeps a stack of dictionary article balloons in the shared workspace UI state and ties each
 * balloon to a source window. The show and push methods pick a source window and gather scale,
 * dictionary, lexicon, Bible module and language settings from the profile into a
 * DictionaryArticleBalloonRequest. They write that request into the stack through
 * stateFlow.update, then launch a refresh that resolves the preferred dictionary again, this time
 * against the active Bible languages. Show replaces the whole stack while push stacks on top, so
 * pop walks back through articles opened from links. The other methods restore or clear the stack,
 * move the top article into a dictionary window, swap its module, and close balloons in Bible
 * windows.
 */
package ua.fenvovan.mp.workspace.dictionary

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.profile.workspace.studyContentScalePercentage
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.layout.WorkspaceLayoutController
import ua.fenvovan.mp.workspace.model.WorkspaceMaxDictionaryWindows
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/**
 * The store supplies the coroutine scope and the state flow, and the workspace supplies the
 * sibling controllers. closeBalloonsInWindow is called with a window id to close balloons that are
 * kept outside this stack.
 */
class WorkspaceDictionaryBalloonController internal constructor(
    private val store: WorkspaceStateStore,
    private val workspace: WorkspaceViewModel,
    private val closeBalloonsInWindow: (String) -> Unit,
) {
    private val scope = store.scope
    private val stateFlow = store.stateFlow

    /**
     * These getters read from the workspace on each access, so the sibling controllers are looked
     * up when first used, not captured when this controller is built.
     */
    private val dictionaryPreferences: WorkspaceDictionaryPreferenceController
        get() = workspace.dictionaryPreferences

    private val dictionaryWindows: WorkspaceDictionaryWindowController
        get() = workspace.dictionaryWindows

    private val layout: WorkspaceLayoutController
        get() = workspace.layout

    /**
     * Replaces the whole balloon stack with one new request. It returns without any change only
     * when no window can serve as the source: no shown Bible window, no active window id and no
     * shown window at all.
     */
    internal fun showDictionaryArticleBalloon(
        moduleAbbreviation: String,
        topic: String,
        moduleWindowKind: DictionaryWindowKind,
        preferredWindowId: String?,
        anchorWordKey: BibleWordKey? = null,
        anchorScrollWordLocation: BibleScrollWordLocation? = null,
        wordTopic: String = "",
        strongTopic: String = "",
        htmlWordAnchor: ModuleHtmlWordActivation? = null,
        morphologyOnly: Boolean = false,
    ) {
        val current = stateFlow.value
        val profile = current.profileSession?.profile
        val profileWindowId = profile?.workspace?.activeWindowId
        // Prefer a shown window able to host the balloon, then fall back to a Bible window or any shown one.
        val sourceWindowId = when {
            preferredWindowId != null &&
                current.windows.any {
                    it.id == preferredWindowId && it.shown && it.content.hostsDictionaryBalloon()
                } -> preferredWindowId

            profileWindowId != null &&
                current.windows.any {
                    it.id == profileWindowId && it.shown && it.content.hostsDictionaryBalloon()
                } -> profileWindowId

            else -> current.windows.firstOrNull { it.shown && it.content is WorkspaceWindowContent.Bible }?.id
                ?: profileWindowId
                ?: current.windows.firstOrNull { it.shown }?.id
                ?: return
        }
        // Falls back to 100 percent when there is no device state.
        val uiScalePercentage = current.deviceAppState?.studyContentScalePercentage() ?: 100
        // An empty language list is passed here. The refresh launched at the end recomputes this
        // value with the active Bible language codes.
        val preferredDictionaryAbbreviation =
            profile?.prefs?.dictionary?.preferredDictionaryAbbreviation(emptyList()).orEmpty()
        val preferredDictionariesByLanguage = profile?.prefs?.dictionary?.preferredDictionariesByLanguage.orEmpty()
        val currentLexiconAbbreviation = profile?.prefs?.dictionary?.currentLexiconAbbreviation.orEmpty()
        val primaryBibleModuleAbbreviation = profile?.prefs?.workspace?.primaryBibleModuleAbbreviation.orEmpty()
        val appLanguageCode = profile?.prefs?.appLocalizationLanguage("").orEmpty()
        // The HTML word anchor is kept only when the requested window was actually chosen, so an
        // anchor from one window is never attached to a fallback window.
        val htmlWordAnchorForPush = htmlWordAnchor.takeIf { sourceWindowId == preferredWindowId }
        val request = DictionaryArticleBalloonRequest(
            moduleAbbreviation = moduleAbbreviation,
            topic = topic,
            moduleWindowKind = moduleWindowKind,
            contentScalePercentage = uiScalePercentage,
            sourceWindowId = sourceWindowId,
            currentDictionaryAbbreviation = preferredDictionaryAbbreviation,
            preferredDictionariesByLanguage = preferredDictionariesByLanguage,
            currentLexiconAbbreviation = currentLexiconAbbreviation,
            bibleModuleAbbreviation = primaryBibleModuleAbbreviation,
            uiLanguageCode = appLanguageCode,
            anchorWordKey = anchorWordKey,
            anchorScrollWordLocation = anchorScrollWordLocation,
            htmlWordAnchor = htmlWordAnchorForPush,
            wordTopic = wordTopic,
            strongTopic = strongTopic,
            morphologyOnly = morphologyOnly,
        ).withEnsuredPair()
        // replaceAll drops any earlier chain of articles, leaving this request as the only entry.
        stateFlow.update { state: WorkspaceViewModel.WorkspaceUiState ->
            state.copy(
                dictionaryArticleBalloonStack = state.dictionaryArticleBalloonStack.replaceAll(request),
            )
        }
        // The refresh reads the stack top when it runs. It updates this request only if nothing
        // has replaced the top in the meantime.
        scope.launch {
            refreshDictionaryBalloonPreferredAbbreviations()
        }
    }

    /**
     * Adds a request on top of the existing stack, so pop returns to the previous article. Unlike
     * show, the preferred window is accepted if it merely exists, even when hidden or unable to
     * host. The HTML anchor is always kept, and the word keys and morphologyOnly keep the request
     * defaults.
     */
    fun pushDictionaryArticleBalloonFromHtmlWord(
        moduleAbbreviation: String,
        topic: String,
        moduleWindowKind: DictionaryWindowKind,
        htmlWordAnchor: ModuleHtmlWordActivation?,
        preferredWindowId: String? = null,
        wordTopic: String = "",
        strongTopic: String = "",
    ) {
        val current = stateFlow.value
        val profile = current.profileSession?.profile
        val sourceWindowId = when {
            preferredWindowId != null &&
                current.windows.any { it.id == preferredWindowId } -> preferredWindowId

            else -> current.windows.firstOrNull { it.shown && it.content is WorkspaceWindowContent.Bible }?.id
                ?: current.profileSession?.profile?.workspace?.activeWindowId
                ?: current.windows.firstOrNull { it.shown }?.id
                ?: return
        }
        val uiScalePercentage = current.deviceAppState?.studyContentScalePercentage() ?: 100
        val preferredDictionaryAbbreviation =
            profile?.prefs?.dictionary?.preferredDictionaryAbbreviation(emptyList()).orEmpty()
        val preferredDictionariesByLanguage = profile?.prefs?.dictionary?.preferredDictionariesByLanguage.orEmpty()
        val currentLexiconAbbreviation = profile?.prefs?.dictionary?.currentLexiconAbbreviation.orEmpty()
        val primaryBibleModuleAbbreviation = profile?.prefs?.workspace?.primaryBibleModuleAbbreviation.orEmpty()
        val appLanguageCode = profile?.prefs?.appLocalizationLanguage("").orEmpty()
        val request = DictionaryArticleBalloonRequest(
            moduleAbbreviation = moduleAbbreviation,
            topic = topic,
            moduleWindowKind = moduleWindowKind,
            contentScalePercentage = uiScalePercentage,
            sourceWindowId = sourceWindowId,
            currentDictionaryAbbreviation = preferredDictionaryAbbreviation,
            preferredDictionariesByLanguage = preferredDictionariesByLanguage,
            currentLexiconAbbreviation = currentLexiconAbbreviation,
            bibleModuleAbbreviation = primaryBibleModuleAbbreviation,
            uiLanguageCode = appLanguageCode,
            htmlWordAnchor = htmlWordAnchor,
            wordTopic = wordTopic,
            strongTopic = strongTopic,
        ).withEnsuredPair()
        stateFlow.update { state: WorkspaceViewModel.WorkspaceUiState ->
            state.copy(
                dictionaryArticleBalloonStack = state.dictionaryArticleBalloonStack.push(request),
            )
        }
        scope.launch {
            refreshDictionaryBalloonPreferredAbbreviations()
        }
    }

    /**
     * Returns early when the stack is empty or the profile has no dictionary preferences. The
     * suspend lookup of language codes runs before stateFlow.update because the update lambda
     * cannot suspend.
     */
    internal suspend fun refreshDictionaryBalloonPreferredAbbreviations() {
        stateFlow.value.dictionaryArticleBalloonStack.top ?: return
        val dictionaryPreferences = stateFlow.value.profileSession?.profile?.prefs?.dictionary ?: return
        // this.dictionaryPreferences is the preference controller. The local dictionaryPreferences
        // declared above shadows it and holds the profile's dictionary prefs.
        val activeBibleLanguageCodes = this.dictionaryPreferences.activeBibleLanguageCodesForDictionaryPreference()
        val preferredDictionaryAbbreviation = dictionaryPreferences.preferredDictionaryAbbreviation(
            languageCodes = activeBibleLanguageCodes,
        )
        // The top is read again inside update because it may have changed during the suspend call.
        // update can retry this lambda, so the lambda only builds state and has no side effects.
        stateFlow.update { state: WorkspaceViewModel.WorkspaceUiState ->
            val current = state.dictionaryArticleBalloonStack.top ?: return@update state
            // When all three fields already match, the same state is returned and nothing new is
            // emitted.
            if (
                current.currentDictionaryAbbreviation == preferredDictionaryAbbreviation &&
                current.preferredDictionariesByLanguage == dictionaryPreferences.preferredDictionariesByLanguage &&
                current.currentLexiconAbbreviation == dictionaryPreferences.currentLexiconAbbreviation
            ) {
                return@update state
            }
            state.copy(
                dictionaryArticleBalloonStack = state.dictionaryArticleBalloonStack.replaceTop(
                    current.copy(
                        currentDictionaryAbbreviation = preferredDictionaryAbbreviation,
                        preferredDictionariesByLanguage = dictionaryPreferences.preferredDictionariesByLanguage,
                        currentLexiconAbbreviation = dictionaryPreferences.currentLexiconAbbreviation,
                    ),
                ),
            )
        }
    }

    /**
     * Removes the top request, revealing the article that was pushed before it.
     */
    fun popDictionaryArticleBalloon() {
        stateFlow.update { state: WorkspaceViewModel.WorkspaceUiState ->
            state.copy(
                dictionaryArticleBalloonStack = state.dictionaryArticleBalloonStack.pop(),
            )
        }
    }

    fun clearDictionaryArticleBalloon() {
        stateFlow.update { state: WorkspaceViewModel.WorkspaceUiState ->
            state.copy(
                dictionaryArticleBalloonStack = state.dictionaryArticleBalloonStack.clear(),
            )
        }
    }

    /**
     * Stores the given request as the only entry, as is. Unlike show, it does not call
     * withEnsuredPair and does not launch a refresh.
     */
    fun restoreDictionaryArticleBalloon(request: DictionaryArticleBalloonRequest) {
        stateFlow.update { state: WorkspaceViewModel.WorkspaceUiState ->
            state.copy(
                dictionaryArticleBalloonStack = state.dictionaryArticleBalloonStack.replaceAll(request),
            )
        }
    }

    /**
     * The balloon is cleared and a maximized Bible layout is restored before a target is chosen.
     * The target is the first shown Dictionary window, else a closed dictionary window reopened as
     * a side effect, else a newly created one. If the count limit is hit, the method returns with
     * the balloon already gone and no window opened.
     */
    fun switchDictionaryArticleBalloonToWindow(request: DictionaryArticleBalloonRequest) {
        clearDictionaryArticleBalloon()
        layout.restoreIfBibleMaximized()
        val normalizedRequest = request.withEnsuredPair()
        // The topic pair comes from the normalized request. Window creation and strongLexiconMode
        // read the original request's fields.
        val topicPair = normalizedRequest.topicPair()
        val targetWindowId = stateFlow.value.windows.firstOrNull {
            it.shown && it.content is WorkspaceWindowContent.Dictionary
        }?.id
            ?: dictionaryWindows.nextClosedDictionaryWindow(stateFlow.value.windows)?.id?.also {
                dictionaryWindows.showHiddenDictionaryWindow(it)
            }
            ?: run {
                // This count includes hidden dictionary windows as well as shown ones.
                val dictionaryCount = stateFlow.value.windows.count { it.content is WorkspaceWindowContent.Dictionary }
                // No more than 8 dictionary windows may exist.
                if (dictionaryCount >= WorkspaceMaxDictionaryWindows) {
                    return
                }
                dictionaryWindows.createDictionaryWindow(
                    windowKind = request.moduleWindowKind,
                    moduleAbbreviation = request.moduleAbbreviation,
                    topic = request.topic,
                )
            }
        dictionaryWindows.applyDictionaryTopicPair(
            windowId = targetWindowId,
            pair = topicPair,
            strongLexiconMode = request.moduleWindowKind.strongLexiconMode,
        )
    }

    /**
     * Blank names are ignored after trimming. If the stack is empty, the state is left as is, but
     * the module is still marked as preferred below.
     */
    fun onDictionaryBalloonModuleSelected(windowKind: DictionaryWindowKind, moduleAbbreviation: String) {
        val normalizedModuleAbbreviation = moduleAbbreviation.trim()
        if (normalizedModuleAbbreviation.isEmpty()) {
            return
        }
        stateFlow.update { state: WorkspaceViewModel.WorkspaceUiState ->
            val current = state.dictionaryArticleBalloonStack.top ?: return@update state
            state.copy(
                dictionaryArticleBalloonStack = state.dictionaryArticleBalloonStack.replaceTop(
                    current.copy(
                        moduleWindowKind = windowKind,
                        moduleAbbreviation = normalizedModuleAbbreviation,
                    ),
                ),
            )
        }
        dictionaryPreferences.onAutoMarkPreferredDictionary(
            windowKind = windowKind,
            moduleAbbreviation = normalizedModuleAbbreviation,
            flipHyperlink = false,
        )
    }

    /**
     * Clears the dictionary stack and bumps balloonDismissRequestId, so each call yields a new
     * value that observers can react to even when repeated. The callback then runs for every Bible
     * window, including hidden ones.
     */
    internal fun closeAllBalloons() {
        clearDictionaryArticleBalloon()
        stateFlow.update { state: WorkspaceViewModel.WorkspaceUiState ->
            state.copy(
                balloonDismissRequestId = state.balloonDismissRequestId + 1,
            )
        }
        stateFlow.value.windows.forEach { window ->
            if (window.content is WorkspaceWindowContent.Bible) {
                closeBalloonsInWindow(window.id)
            }
        }
    }

    internal fun closeBalloonsInBibleWindow(windowId: String) {
        // The whole stack is cleared when its top came from this window, even if lower entries
        // came from other windows.
        val clearedDictionary = stateFlow.value.dictionaryArticleBalloonStack.top?.sourceWindowId == windowId
        if (clearedDictionary) {
            clearDictionaryArticleBalloon()
        }
        workspace.commentaryBalloon.dismissCommentaryArticleBalloonHostedIn(windowId)
        closeBalloonsInWindow(windowId)
    }

    /**
     * Used only by the first two branches of the show method to decide whether a requested or
     * active window can host a balloon.
     */
    private fun WorkspaceWindowContent.hostsDictionaryBalloon(): Boolean =
        this is WorkspaceWindowContent.Bible ||
            this is WorkspaceWindowContent.Commentary ||
            this is WorkspaceWindowContent.Dictionary
}
