/*
 * Holds one immutable snapshot of the workspace screen and derives per-window display settings
 * from it. The data class gathers windows, arrangements, overlays, popup, balloon and notice
 * requests, and the three scale percentages. Most resolvers build a BibleWindowSettingsContext
 * from profilePrefs, deviceWorkspace and a DeviceAppState carrying the current scales, then ask
 * that context for a per-window answer. While deviceWorkspace is null, no context exists, so each
 * resolver falls back to a profile-level or global value. Content-scale resolution also takes an
 * optional dialog preview, which applies only to the window that owns the content-scale overlay.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.common.port.DiagnosticLogShareResult
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.BibleWindowSettingsContext
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonIds
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonIds
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.bible.navigation.NavigationHistoryPopupAction
import ua.fenvovan.mp.feature.bible.window.PendingLazyDictionaryFaceResolve
import ua.fenvovan.mp.feature.commentary.CommentaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonRequest
import ua.fenvovan.mp.feature.dictionary.DictionaryArticleBalloonStack
import ua.fenvovan.mp.feature.dictionary.topiccandidates.DictionaryTopicCandidatesRequest
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlDictionaryTopicMiss
import ua.fenvovan.mp.feature.note.AddSelectionToNoteRequest
import ua.fenvovan.mp.workspace.bible.FavoriteBibleModuleNotice
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayEntry
import ua.fenvovan.mp.workspace.overlay.contentScaleWindowId
import ua.fenvovan.mp.workspace.profile.UnreadableProfileNotice

/**
 * Every field has a default, so a bare constructor call gives a complete empty-workspace snapshot:
 * no windows, an empty active window id, all three scales at 100 and the annotation, sharing and
 * copying sets all named main. For bibleWindowMenuEditScopes, the members below read only the
 * keys, never the stored Boolean values.
 */
data class WorkspaceScreenState(
    val windows: List<WorkspaceWindow> = emptyList(),
    val activeWindowId: String = "",
    val profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    val activeAnnotationCollection: String = "main",
    val sharingSet: String = "main",
    val copyingSet: String = "main",
    val synchronizeBibleWindows: Boolean = false,
    val freeArrangement: Boolean = false,
    val arrangement: WorkspaceArrangement = WorkspaceArrangement.DEFAULT_LANDSCAPE,
    val landscapeHost: Boolean = false,
    val maximizedWindowId: String? = null,
    val mainMenuTabYFraction: Float = 0.5f,
    val mainMenuArrangement: MainMenuArrangement = MainMenuArrangement.DEFAULT,
    val bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement = BibleWindowControlButtonArrangement.DEFAULT,
    val commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement = CommentaryWindowControlButtonIds.defaultArrangement(),
    val dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement = DictionaryWindowControlButtonIds.defaultArrangement(),
    val noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement = NoteWindowControlButtonIds.defaultArrangement(),
    val noteFormattingControlButtonArrangement: NoteFormattingControlButtonArrangement = NoteFormattingControlButtonIds.defaultArrangement(),
    val bibleActionModeButtonArrangements: BibleActionModeButtonArrangements = BibleActionModeButtonArrangements.DEFAULT,
    val showStartupSplash: Boolean = false,
    val bibleWindowViewModelEpoch: Long = 0L,
    val overlays: List<WorkspaceOverlayEntry> = emptyList(),
    val troubleshootLogSizeBytes: Long = 0L,
    val troubleshootOpenReason: String? = null,
    val troubleshootSendResult: DiagnosticLogShareResult? = null,
    val cloudOAuthErrorMessage: String? = null,
    val cloudOAuthBootstrapProviderId: String? = null,
    val preferredCloudSyncProviderId: String? = null,
    val globalAppearanceStyleName: String = "",
    val windowAppearanceStyles: Map<String, AppearanceStyle> = emptyMap(),
    val appearanceMode: AppearanceMode = AppearanceMode.SYSTEM,
    val screenOrientationLock: ScreenOrientationLock = ScreenOrientationLock.SYSTEM,
    val studyContentScalePercentage: Int = 100,
    val notesContentScalePercentage: Int = 100,
    val interfaceScalePercentage: Int = 100,
    val deviceWorkspace: DeviceWorkspace? = null,
    val navigationHistoryPopupWindowId: String? = null,
    val navigationHistoryPopupAnchorButtonId: String? = null,
    val navigationHistoryPopupItems: List<String> = emptyList(),
    val navigationHistoryPopupHighlightIndex: Int = -1,
    val navigationHistoryPopupHasCopyItem: Boolean = false,
    val navigationHistoryPopupPrefixActions: List<NavigationHistoryPopupAction> = emptyList(),
    val deviceAppState: DeviceAppState? = null,
    val bibleWindowMenuEditScopes: Map<String, Boolean> = emptyMap(),
    val bibleWindowButtonOverflowWindowIds: Set<String> = emptySet(),
    val shownFeaturesFlushRequestId: Long = 0L,
    val versificationContentReloadRequestId: Long = 0L,
    val balloonDismissRequestId: Long = 0L,
    val dictionaryArticleBalloonStack: DictionaryArticleBalloonStack = DictionaryArticleBalloonStack(),
    val commentaryArticleBalloonRequest: CommentaryArticleBalloonRequest? = null,
    val commentaryOverDictionaryBalloon: Boolean = false,
    val pendingModuleHtmlDictionaryTopicCandidates: DictionaryTopicCandidatesRequest? = null,
    val pendingModuleHtmlDictionaryTopicMissMessage: ModuleHtmlDictionaryTopicMiss? = null,
    val unreadableProfileNotice: UnreadableProfileNotice? = null,
    val favoriteBibleModuleNotice: FavoriteBibleModuleNotice? = null,
    val pendingAppendSelectionToNote: AddSelectionToNoteRequest? = null,
    val pendingLazyDictionaryFaceResolve: PendingLazyDictionaryFaceResolve? = null,
    val pendingWordFaceSwitchWindowId: String? = null,
    val pendingBalloonSwitchToDictionaryFace: Boolean = false,
    val showActiveProfileCloudUpdateDialog: Boolean = false,
) {
    // The dictionary balloon shown to callers is whatever sits on top of the stack, so pushing
    // onto or popping the stack changes this value without a separate field.
    val dictionaryArticleBalloonRequest: DictionaryArticleBalloonRequest?
        get() = dictionaryArticleBalloonStack.top

    /** Alias for [studyContentScalePercentage]. */
    val globalContentScalePercentage: Int
        get() = studyContentScalePercentage

    // Constant false whatever the state holds; no constructor field backs it.
    @Deprecated("Always per-window; ignored.")
    val sameSettingsInAllBibleWindows: Boolean
        get() = false

    // Returns false for every windowId, which matches the per-window-only mode of the property
    // above.
    @Suppress("DEPRECATION")
    fun menuScopeApplyToAllWindows(windowId: String): Boolean = false

    // Tri-state in signature but only two outcomes: true when windowId is a key in
    // bibleWindowMenuEditScopes, otherwise null. It never returns false, and the Boolean stored
    // under the key does not affect the result.
    @Suppress("DEPRECATION")
    fun menuEditScopeThisWindowOnly(windowId: String): Boolean? =
        if (bibleWindowMenuEditScopes.containsKey(windowId)) true else null

    // Openness is key presence only, so a window mapped to false still counts as having its menu
    // open.
    fun isBibleWindowMenuOpen(windowId: String): Boolean =
        bibleWindowMenuEditScopes.containsKey(windowId)

    // Overflow openness is plain membership of the id in the set; adding or removing the id is the
    // only way to toggle it.
    fun isBibleWindowButtonOverflowOpen(windowId: String): Boolean =
        windowId in bibleWindowButtonOverflowWindowIds

    // Builds a new context on every call rather than caching one, so each resolver sees the
    // current fields of this snapshot.
    private fun bibleWindowSettingsContext(): BibleWindowSettingsContext? {
        // A null deviceWorkspace ends here with null, and that null is what sends every resolver
        // below to its fallback branch.
        val devWorkspace = deviceWorkspace ?: return null
        // If deviceAppState is absent, a placeholder with an empty updatedAt is built. Either way,
        // copy overwrites the three scales with this state's own fields, so the context sees the
        // current percentages even when deviceAppState holds older ones. Example: a deviceAppState
        // with content scale 110 and studyContentScalePercentage 125 yields 125.
        val appState = (deviceAppState ?: DeviceAppState(
            updatedAt = "",
            contentScalePercentage = studyContentScalePercentage,
            notesContentScalePercentage = notesContentScalePercentage,
            interfaceScalePercentage = interfaceScalePercentage,
        )).copy(
            contentScalePercentage = studyContentScalePercentage,
            notesContentScalePercentage = notesContentScalePercentage,
            interfaceScalePercentage = interfaceScalePercentage,
        )
        // profilePrefs and the workspace are passed as they are; only the app state is adjusted
        // before construction.
        return BibleWindowSettingsContext(profilePrefs, devWorkspace, appState)
    }

    /**
     * Resolved Bible-window shown features for [windowId].
     *
     * Always per-window.
     * Prefers the per-window slot from [BibleWindowSettingsContext]; falls back to
     * [ProfilePrefs] only before [deviceWorkspace] is hydrated.
     */
    fun resolvedShownFeatures(windowId: String): BibleShownFeatures =
        bibleWindowSettingsContext()?.resolvedShownFeatures(windowId, bibleModuleAbbreviation(windowId))
            ?: profilePrefs.bible.interaction.bibleShownFeatures

    /** Same as [resolvedShownFeatures]. */
    fun displayShownFeatures(windowId: String): BibleShownFeatures =
        resolvedShownFeatures(windowId)

    // Returns null in three cases: no window has this id, its content is not a Bible window, or
    // its module abbreviation is blank. If ids repeat, the first matching window wins.
    fun bibleModuleAbbreviation(windowId: String): String? =
        windows.firstOrNull { it.id == windowId }?.content?.let { content ->
            (content as? WorkspaceWindowContent.Bible)?.moduleAbbreviation?.takeIf { it.isNotBlank() }
        }

    /** Appearance style name for [windowId]; falls back to [globalAppearanceStyleName]. */
    fun resolvedAppearanceStyleName(windowId: String): String =
        bibleWindowSettingsContext()?.resolvedAppearanceStyleName(windowId)
            ?: globalAppearanceStyleName

    /** Same as [resolvedAppearanceStyleName]. */
    fun displayAppearanceStyleName(windowId: String): String =
        resolvedAppearanceStyleName(windowId)

    // Unlike resolvedAppearanceStyleName, the caller supplies the module abbreviation and
    // language, so the context can weigh them for this window. Before deviceWorkspace exists, the
    // result is the global style name.
    fun resolvedWindowAppearanceStyleName(
        windowId: String,
        moduleAbbreviation: String,
        moduleLanguage: String = "",
    ): String =
        bibleWindowSettingsContext()
            ?.resolvedWindowAppearanceStyleName(windowId, moduleAbbreviation, moduleLanguage)
            ?: globalAppearanceStyleName

    // Gives null both before the context exists and when the context reports no explicit choice,
    // so callers cannot tell those two cases apart.
    fun explicitWindowAppearanceStyleName(windowId: String): String? =
        bibleWindowSettingsContext()?.explicitWindowAppearanceStyleName(windowId)

    // Defaults to false without a context, so no auto-selection is reported before the workspace
    // is loaded.
    fun windowAppearanceStyleAutoSelected(windowId: String): Boolean =
        bibleWindowSettingsContext()?.windowAppearanceStyleAutoSelected(windowId) ?: false

    // Defaults to true without a context, so every window is treated as inheriting the common
    // style colors until the workspace is loaded.
    fun windowInheritsCommonStyleColors(windowId: String): Boolean =
        bibleWindowSettingsContext()?.windowInheritsCommonStyleColors(windowId) ?: true

    // Ignores any window and asks the context which style it would auto-pick for a module and
    // language pair. Gives null before the workspace is loaded or when the context suggests
    // nothing.
    fun suggestedAutoSelectedAppearanceStyleName(
        moduleAbbreviation: String,
        moduleLanguage: String,
    ): String? =
        bibleWindowSettingsContext()?.suggestedAutoSelectedAppearanceStyleName(
            moduleAbbreviation,
            moduleLanguage,
        )

    // Per-window version of the suggestion above. It gives null either before the workspace is
    // loaded or when the context selects nothing for this window.
    fun autoSelectedAppearanceStyleName(
        windowId: String,
        moduleAbbreviation: String,
        moduleLanguage: String,
    ): String? =
        bibleWindowSettingsContext()?.autoSelectedAppearanceStyleName(
            windowId,
            moduleAbbreviation,
            moduleLanguage,
        )

    /** Whether [windowId] has a concrete committed style (not inheriting the app default). */
    fun shouldOverrideWindowAppearanceStyle(
        windowId: String,
        moduleAbbreviation: String = "",
        moduleLanguage: String = "",
    ): Boolean {
        // An entry in windowAppearanceStyles gives true before the context is consulted, even when
        // deviceWorkspace is still null.
        if (windowId in windowAppearanceStyles) return true
        // Without a context, nothing marks the window as different from the app default, so it
        // does not override.
        val context = bibleWindowSettingsContext() ?: return false
        // Otherwise the window overrides exactly when the context says it does not use the common
        // style for this module and language.
        return !context.usesCommonAppearanceStyle(windowId, moduleAbbreviation, moduleLanguage)
    }

    /** Per-window appearance style for [windowId], or [fallback] when absent. */
    fun resolvedAppearanceStyle(windowId: String, fallback: AppearanceStyle): AppearanceStyle =
        windowAppearanceStyles[windowId] ?: fallback

    /**
     * Resolved Bible content-format scale for [windowId], in percent (100%, 125%, …). Always per-window
     * (ignores [sameSettingsInAllBibleWindows]); falls back to [globalContentScalePercentage] before
     * [deviceWorkspace] is hydrated.
     */
    fun committedBibleContentScalePercentage(windowId: String): Int =
        deviceWorkspace?.let { workspace ->
            WorkspaceContentScale(
                studyPercentage = studyContentScalePercentage,
                notesPercentage = notesContentScalePercentage,
                interfacePercentage = interfaceScalePercentage,
                deviceWorkspace = workspace,
            ).resolvedBiblePercentage(windowId)
        } ?: studyContentScalePercentage

    /** Resolved Bible content-format scale for [windowId] (committed bucket; no dialog preview). */
    fun committedContentScalePercentage(windowId: String): Int =
        committedBibleContentScalePercentage(windowId)

    /**
     * Resolved Bible content-format scale for rendering [windowId], in percent.
     *
     * When [previewPercentage] is non-null, a content-format dialog is open; the preview takes
     * precedence only for the dialog's owning window so unrelated Bible windows keep their
     * committed bucket.
     */
    fun resolvedBibleContentScalePercentage(
        windowId: String,
        previewPercentage: Int? = null,
    ): Int = previewPercentage?.let { preview ->
        val dialogWindowId = overlays.contentScaleWindowId()
        // The preview is replaced by the committed value only when a content-scale overlay names
        // an owner and this window is a different one. Example: a dialog is open for window a with
        // preview 150 while a is committed at 100 and b at 125. Window a renders at 150 and b
        // stays at 125.
        if (dialogWindowId != null && windowId != dialogWindowId) {
            // Non-owner windows go through the same deviceWorkspace-or-study-scale fallback as the
            // no-preview path.
            committedBibleContentScalePercentage(windowId)
        } else {
            // Reached for the dialog's own window, and also when no content-scale overlay names a
            // window, in which case every caller passing a preview gets that preview.
            preview
        }
    } ?: committedBibleContentScalePercentage(windowId)

    /** Resolved content-format scale for rendering [windowId], in percent. */
    fun resolvedContentScalePercentage(
        windowId: String,
        previewPercentage: Int? = null,
    ): Int = resolvedBibleContentScalePercentage(windowId, previewPercentage)

    /**
     * Resolved study content-format scale, in percent.
     *
     * When [previewPercentage] is non-null, it takes precedence over state;
     * otherwise the committed [studyContentScalePercentage] is returned.
     */
    fun resolvedStudyContentScalePercentage(previewPercentage: Int? = null): Int =
        previewPercentage ?: studyContentScalePercentage

    /**
     * Resolved Notes content-format scale, in percent.
     *
     * When [previewPercentage] is non-null, it takes precedence over state;
     * otherwise the committed [notesContentScalePercentage] is returned.
     */
    fun resolvedNotesContentScalePercentage(previewPercentage: Int? = null): Int =
        previewPercentage ?: notesContentScalePercentage
}
