/*
 * Routes activated Bible references from remarks, footnotes and Bible hyperlinks to a Bible window
 * in the workspace. Each entry point works out the verse to show and the module to align from,
 * then hands off to one shared navigation path. That path picks the target window (the configured
 * reference target, or a fallback Bible window), may reveal or create it, and decides whether
 * window position sync is broken. It then launches an asynchronous cross-module alignment followed
 * by position selection. State is read from and written to the store's shared flow, and window
 * actions go through helpers exposed by the workspace view model.
 */
package ua.fenvovan.mp.workspace.bible

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.model.WorkspaceMaxBibleWindows
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.model.shownWindows

internal class WorkspaceBibleReferenceLinkController(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    private val bibleSession: BibleSession,
) {
    /**
     * This is the store's own flow, so reads here see the live workspace state and updates change
     * it for every other user of the store.
     */
    private val stateFlow: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow

    /**
     * These are getters, not stored values, so each access reads the helper from the workspace at
     * that moment.
     */
    private val biblePositionSync get() = workspace.biblePositionSync
    private val bibleWindows get() = workspace.bibleWindows
    private val commentaryWindows get() = workspace.commentaryWindows
    private val layout get() = workspace.layout

    /**
     * Does nothing without a profile session. An id that does not name an existing Bible window
     * becomes null, which clears the target in both the session and the scheduled profile update.
     */
    fun onBibleReferenceTargetWindowChanged(id: String?) {
        val session = stateFlow.value.profileSession ?: return
        val targetId = id?.takeIf { windowId ->
            stateFlow.value.windows.any { it.id == windowId && it.content is WorkspaceWindowContent.Bible }
        }
        bibleSession.onReferenceTargetBibleWindowChanged(targetId)
        persistence.scheduleProfilePersistence { profile ->
            profile.copy(
                prefs = profile.prefs.copy(
                    bible = profile.prefs.bible.copy(
                        interaction = profile.prefs.bible.interaction.copy(
                            referenceTargetBibleWindowId = targetId,
                        ),
                    ),
                ),
            )
        }
    }

    /**
     * External references and references without a Bible start are ignored. A missing verse
     * becomes 1, so a chapter-only reference to chapter 3 opens at 3:1.
     */
    fun onRemarkReferenceActivated(sourceWindowId: String, reference: RecognizedReference) {
        if (reference.external) return
        val bibleStart = reference.bibleReferenceStart ?: return
        val biblePosition = BibleReference(
            bookNumber = bibleStart.bookNumber,
            chapterNumber = bibleStart.chapterNumber,
            verseNumber = bibleStart.verseNumber ?: 1,
        )
        // Runs before navigation, so a maximized notes source window is restored before a Bible
        // window is moved.
        layout.restoreIfNotesWindowMaximized(sourceWindowId)
        val explicitModuleAbbreviation = reference.moduleAbbreviation?.takeIf { it.isNotBlank() }
        // The alignment source is the reference's own non-blank module, else the source window's
        // module if it is a Bible window, else the fallback Bible window's module. Only the
        // explicit module is passed as the reference module, so only that one can switch the
        // target window's module.
        val sourceModuleAbbreviationForAlignment = explicitModuleAbbreviation
            ?: store.bibleWindowContent(sourceWindowId)?.moduleAbbreviation
            ?: resolveBibleReferenceNavigationFallbackWindowId()
                ?.let(store::bibleWindowContent)
                ?.moduleAbbreviation
        navigateActivatedBibleHyperlink(
            sourceWindowId = sourceWindowId,
            targetReference = biblePosition,
            moduleAbbreviationFromReference = explicitModuleAbbreviation,
            sourceModuleAbbreviationForAlignment = sourceModuleAbbreviationForAlignment,
        )
    }

    /**
     * Footnote links take exactly the same path as ordinary Bible hyperlinks.
     */
    fun onFootnoteBibleHyperlinkActivated(sourceWindowId: String, reference: BibleReference) {
        onBibleReferenceHyperlinkActivated(sourceWindowId, reference)
    }

    fun onBibleReferenceHyperlinkActivated(sourceWindowId: String, reference: BibleReference) {
        val targetReference = reference.withDefaultVerse()
        // The module comes from the source window if it is a Bible window, else from the fallback
        // Bible window. Passing null as the reference module below keeps the target window on its
        // current module.
        val sourceModuleAbbreviation = store.bibleWindowContent(sourceWindowId)?.moduleAbbreviation
            ?: resolveBibleReferenceNavigationFallbackWindowId()?.let(store::bibleWindowContent)?.moduleAbbreviation
        navigateActivatedBibleHyperlink(
            sourceWindowId = sourceWindowId,
            targetReference = targetReference,
            moduleAbbreviationFromReference = null,
            sourceModuleAbbreviationForAlignment = sourceModuleAbbreviation,
        )
    }

    private fun navigateActivatedBibleHyperlink(
        sourceWindowId: String,
        targetReference: BibleReference,
        moduleAbbreviationFromReference: String?,
        sourceModuleAbbreviationForAlignment: String?,
    ) {
        // Without a profile session, or when no Bible window exists at all, activation does
        // nothing.
        val session = stateFlow.value.profileSession ?: return
        val configuredTargetBibleWindowId = session.profile.prefs.bible.interaction.referenceTargetBibleWindowId
        val fallbackBibleWindowId = resolveBibleReferenceNavigationFallbackWindowId() ?: return
        commentaryWindows.breakShownCommentarySynchronization()
        // The fallback id is passed as the source argument, so when windows must be reused the
        // helper prefers a shown Bible window other than the fallback. If a new window cannot be
        // found after creation, navigation falls back to the fallback window.
        val navigationWindowId = configuredTargetBibleWindowId?.let { targetId ->
            ensureReferenceTargetBibleWindow(targetId, fallbackBibleWindowId) ?: fallbackBibleWindowId
        } ?: fallbackBibleWindowId
        val navigatesSourceWindow = navigationWindowId == sourceWindowId
        val sourceIsBibleWindow = store.bibleWindowContent(sourceWindowId) != null
        // Example: source Bible window A, navigation target B. Navigation goes to B, A is not
        // navigated, so sync is broken for B and A keeps its position.
        val keepSourceUnsynchronized = !navigatesSourceWindow && sourceIsBibleWindow
        // Sync is broken whenever a configured target exists or the source must stay put. Only
        // when neither applies are all windows synchronized after navigating.
        if (configuredTargetBibleWindowId != null || keepSourceUnsynchronized) {
            biblePositionSync.breakSynchronizationForHyperlinkNavigation(navigationWindowId)
        }
        navigateBibleWindowToReference(
            windowId = navigationWindowId,
            reference = targetReference,
            moduleAbbreviationFromReference = moduleAbbreviationFromReference,
            useCurrentModuleWhenReferenceHasNoModule = true,
            sourceModuleAbbreviationForAlignment = sourceModuleAbbreviationForAlignment,
            synchronizeAfter = configuredTargetBibleWindowId == null && !keepSourceUnsynchronized,
            closeAllBalloons = false,
        )
    }

    /**
     * Prefers the session's current Bible window if it still exists as a Bible window, then the
     * only Bible window, then the first one in list order. Returns null when there are none.
     */
    private fun resolveBibleReferenceNavigationFallbackWindowId(): String? {
        val windows = stateFlow.value.windows
        val currentBibleWindowId = bibleSession.state.value.currentBibleWindowId
        windows.firstOrNull { it.id == currentBibleWindowId && it.content is WorkspaceWindowContent.Bible }
            ?.id
            ?.let { return it }
        val bibleWindows = windows.filter { it.content is WorkspaceWindowContent.Bible }
        bibleWindows.singleOrNull()?.id?.let { return it }
        return bibleWindows.firstOrNull()?.id
    }

    /**
     * Returns the id to navigate, or null only when adding a window produced no new Bible window.
     */
    private fun ensureReferenceTargetBibleWindow(
        referenceTargetBibleWindowId: String,
        sourceWindowId: String,
    ): String? {
        val existingTarget = stateFlow.value.windows.firstOrNull {
            it.id == referenceTargetBibleWindowId && it.content is WorkspaceWindowContent.Bible
        }
        // An existing target is unhidden if needed and re-announced to the session before it is
        // used.
        if (existingTarget != null) {
            if (!existingTarget.shown) {
                bibleWindows.showHiddenBibleWindow(existingTarget.id)
            }
            bibleSession.onReferenceTargetBibleWindowChanged(referenceTargetBibleWindowId)
            return referenceTargetBibleWindowId
        }
        val shownWindows = stateFlow.value.windows.shownWindows()
        val shownBibleWindows = shownWindows.filter { it.content is WorkspaceWindowContent.Bible }
        val bibleWindowCount = stateFlow.value.windows.count { it.content is WorkspaceWindowContent.Bible }
        // With this many Bible windows already open, reuse a shown one instead of adding another.
        if (bibleWindowCount >= WorkspaceMaxBibleWindows) {
            // Returns a shown Bible window other than the given source if possible, else any shown
            // one. If no Bible window is shown, it returns null.
            return shownBibleWindows
                .firstOrNull { it.id != sourceWindowId }
                ?.id
                ?: shownBibleWindows.firstOrNull()?.id
        }
        // Read before adding the window, so the new window can copy the source's module and
        // position.
        val sourceContent = stateFlow.value.windows
            .firstOrNull { it.id == sourceWindowId }
            ?.content as? WorkspaceWindowContent.Bible
        // The ids are captured before the add, so the new window is found as the Bible window
        // whose id was not there before.
        val existingWindowIds = stateFlow.value.windows.map { it.id }.toSet()
        bibleWindows.addBibleWindow()
        val newWindowId = stateFlow.value.windows
            .firstOrNull { it.id !in existingWindowIds && it.content is WorkspaceWindowContent.Bible }
            ?.id
            ?: return null
        // Both position fields of the new window take the source's reported reference if present,
        // otherwise its current reference.
        sourceContent?.let { source ->
            store.updateWindow(newWindowId) { window ->
                val content = window.content
                if (content is WorkspaceWindowContent.Bible) {
                    window.copy(
                        content = content.copy(
                            moduleAbbreviation = source.moduleAbbreviation,
                            reportedCurrentReference = source.reportedCurrentReference ?: source.currentReference,
                            currentReference = source.reportedCurrentReference ?: source.currentReference,
                        ),
                    )
                } else {
                    window
                }
            }
        }
        bibleSession.onReferenceTargetBibleWindowChanged(newWindowId)
        // The new target id is written straight into the state's profile prefs rather than through
        // scheduled persistence. State is left unchanged if the profile session has disappeared.
        stateFlow.update { state ->
            val profileSession = state.profileSession ?: return@update state
            state.copy(
                profileSession = profileSession.copy(
                    profile = profileSession.profile.copy(
                        prefs = profileSession.profile.prefs.copy(
                            bible = profileSession.profile.prefs.bible.copy(
                                interaction = profileSession.profile.prefs.bible.interaction.copy(
                                    referenceTargetBibleWindowId = newWindowId,
                                ),
                            ),
                        ),
                    ),
                ),
            )
        }
        return newWindowId
    }

    private fun navigateBibleWindowToReference(
        windowId: String,
        reference: BibleReference,
        moduleAbbreviationFromReference: String?,
        useCurrentModuleWhenReferenceHasNoModule: Boolean,
        sourceModuleAbbreviationForAlignment: String? = null,
        synchronizeAfter: Boolean = false,
        closeAllBalloons: Boolean = true,
    ) {
        // Does nothing unless the window holds Bible content. Without an explicit module and with
        // the flag false, it also returns before any change.
        val content = store.bibleWindowContent(windowId) ?: return
        val explicitModuleAbbreviation = moduleAbbreviationFromReference?.takeIf { it.isNotBlank() }
        val targetModuleAbbreviation = explicitModuleAbbreviation
            ?: if (useCurrentModuleWhenReferenceHasNoModule) content.moduleAbbreviation else return
        // With no usable source module, alignment runs from the target window's current module.
        val sourceModuleAbbreviation = sourceModuleAbbreviationForAlignment?.takeIf { it.isNotBlank() }
            ?: content.moduleAbbreviation
        // The module switch happens synchronously and only when the explicit module differs,
        // before the asynchronous alignment is launched.
        if (explicitModuleAbbreviation != null && content.moduleAbbreviation != explicitModuleAbbreviation) {
            bibleWindows.onBibleModuleSelected(windowId, explicitModuleAbbreviation)
        }
        // Alignment may suspend, so position selection and the optional sync-all run in the
        // profile scope after it, in that order.
        store.profileScope.launch {
            val alignedReference = biblePositionSync.alignBibleReferenceAcrossModules(
                sourceModuleAbbreviation = sourceModuleAbbreviation,
                targetModuleAbbreviation = targetModuleAbbreviation,
                reference = reference,
            )
            bibleWindows.onBiblePositionSelected(
                id = windowId,
                reference = alignedReference,
                closeAllBalloons = closeAllBalloons,
            )
            if (synchronizeAfter) {
                biblePositionSync.synchronizeBibleWindowsNow()
            }
        }
    }
}
