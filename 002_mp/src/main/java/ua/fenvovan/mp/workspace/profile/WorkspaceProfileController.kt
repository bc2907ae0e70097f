/*
 * Switches, reloads and applies the active profile, and routes profile preference edits to
 * persistence. Switch, reload, push and adopt each launch on the store's scope and run under one
 * mutex. Inside it they flush pending workspace and settings writes before any repository work on
 * the IO dispatcher. applyActiveProfile is where a loaded profile ends up: it binds the settings
 * writer, migrates device settings, maps the profile into workspace state, and replaces the UI
 * state in one update. It then restores the Bible session, layout, appearance and startup splash.
 * Preference handlers skip the mutex and write through the persistence helpers, while all paths
 * share store.stateFlow and store.nextZIndex.
 */
package ua.fenvovan.mp.workspace.profile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.common.port.WidgetDeepLink
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileSwitchResult
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency
import ua.fenvovan.mp.domain.profile.tts.TtsProfileContent
import ua.fenvovan.mp.domain.profile.workspace.migrateBibleWindowSettingsSplit
import ua.fenvovan.mp.feature.bible.session.BibleSession
import ua.fenvovan.mp.workspace.WorkspaceMappers
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleWindowController
import ua.fenvovan.mp.workspace.layout.WorkspaceLayoutController
import ua.fenvovan.mp.workspace.model.shownWindows
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayController
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType
import ua.fenvovan.mp.workspace.readingplan.WorkspaceReadingPlanItemController
import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController
import ua.fenvovan.mp.workspace.windowsync.WorkspaceBiblePositionSyncController

/**
 * Sibling controllers are reached through workspace, and now supplies the timestamp strings given
 * to the repository and the settings writer.
 */
class WorkspaceProfileController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    internal val activeProfileRepository: ActiveProfileRepository,
    internal val profileRepository: ProfileRepository,
    internal val now: () -> String,
    private val logger: Logger,
    private val dispatcherProvider: DispatcherProvider,
    private val bibleSession: BibleSession,
    internal val versificationCoordinator: VersificationCoordinator?,
    private val invalidateBibleWindowViewModels: () -> Unit,
    private val cacheStartupLocalizationLanguage: (String?) -> Unit,
) {
    private val scope: CoroutineScope = store.scope
    internal val stateFlow: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow
    /**
     * Serializes switch, reload, push and adopt so that flushing, loading and applying for one
     * profile cannot interleave with another; applyActiveProfile does not take it itself, so its
     * callers here hold it.
     */
    private val profileSwitchMutex = Mutex()

    /**
     * Each getter reads the controller from workspace on every access, so this class keeps no
     * reference of its own to the siblings.
     */
    private val appearance: WorkspaceAppearanceStyleController get() = workspace.appearance
    private val biblePositionSync: WorkspaceBiblePositionSyncController get() = workspace.biblePositionSync
    internal val bibleWindows: WorkspaceBibleWindowController get() = workspace.bibleWindows
    private val cloudSync: WorkspaceCloudSyncController get() = workspace.cloudSync
    private val layout: WorkspaceLayoutController get() = workspace.layout
    private val overlays: WorkspaceOverlayController get() = workspace.overlays
    internal val readingPlanItem: WorkspaceReadingPlanItemController get() = workspace.readingPlanItem
    private val startup: WorkspaceStartupController get() = workspace.startup

    /**
     * Blank or whitespace-only paths are ignored; the switch runs asynchronously, so the caller
     * does not wait for it.
     */
    fun onSwitchActiveProfile(profilePath: String) {
        val path = profilePath.trim()
        if (path.isEmpty()) {
            return
        }
        scope.launch {
            switchActiveProfile(path)
        }
    }

    /**
     * @param skipIfActive When true, skip the switch if [profilePath] is already the active profile.
     */
    internal suspend fun switchActiveProfile(profilePath: String, skipIfActive: Boolean = false) = profileSwitchMutex.withLock {
        // With no session, currentPath is null and never equals the non-null path, so the switch
        // goes ahead.
        if (skipIfActive) {
            val currentPath = stateFlow.value.profileSession?.deviceAppState?.activeProfilePath
            if (profilePath == currentPath) {
                return@withLock
            }
        }
        // Pending scroll positions are committed before the workspace is persisted and the writer
        // is awaited, so the leaving profile's state is written before the repository changes the
        // active profile.
        cloudSync.discardPendingActiveProfileCloudUpdateForSwitch()
        workspace.commitPendingBibleScrollPositions()
        persistence.persistWorkspaceNow()
        persistence.profileSettingsWriter.awaitPending()
        stateFlow.value.profileSession?.let { leaving ->
            logger.log(
                "Profile switch ${leaving.profilePath} -> $profilePath: leaving Bible windows " +
                    persistence.describeBibleWindowModules(leaving.profile),
            )
        }
        // The repository call runs on the IO dispatcher and is stamped with the current now()
        // value.
        val result = withContext(dispatcherProvider.io) {
            activeProfileRepository.switchActiveProfile(profilePath, now())
        }
        // Switched applies the new profile and dismisses every overlay, since null excludes none.
        // Unreadable only shows a notice and leaves the current workspace in place.
        when (result) {
            is ProfileSwitchResult.Switched -> {
                applyActiveProfile(result.activeProfile)
                overlays.dismissOverlaysExcept(null)
            }
            is ProfileSwitchResult.Unreadable ->
                showUnreadableProfileNotice(result.profilePath, defaultOpened = false)
        }
    }

    /**
     * defaultOpened is false when a chosen profile could not be read, and true when
     * applyActiveProfile reports an unreadable path on the snapshot it applied.
     */
    private fun showUnreadableProfileNotice(profilePath: String, defaultOpened: Boolean) {
        logger.log("Unreadable profile $profilePath defaultOpened=$defaultOpened")
        stateFlow.update {
            it.copy(
                unreadableProfileNotice = UnreadableProfileNotice(
                    profilePath = profilePath,
                    defaultOpened = defaultOpened,
                ),
            )
        }
    }

    fun clearUnreadableProfileNotice() {
        stateFlow.update { it.copy(unreadableProfileNotice = null) }
    }

    /**
     * The writer is awaited before reloading so the reload reads what was just saved; a null load
     * applies nothing, but overlays other than Profiles are still dismissed.
     */
    fun onReloadActiveProfile() {
        scope.launch {
            profileSwitchMutex.withLock {
                persistence.profileSettingsWriter.awaitPending()
                val active = withContext(dispatcherProvider.io) {
                    loadReloadedActiveProfile()
                }
                active?.let { applyActiveProfile(it) }
                overlays.dismissOverlaysExcept(WorkspaceOverlaySingletonType.Profiles)
            }
        }
    }

    /**
     * The lock is held until the writer's pending work is awaited, so a following switch cannot
     * start while these writes are outstanding.
     */
    fun onPushActiveProfileDeviceSettings() {
        scope.launch {
            profileSwitchMutex.withLock {
                persistence.persistWorkspaceNow()
                persistence.profileSettingsWriter.pushDeviceSettings(now())
                persistence.profileSettingsWriter.awaitPending()
            }
        }
    }

    /**
     * Without a session nothing happens; a null adopted profile leaves the current state
     * unchanged.
     */
    fun onAdoptActiveProfileDeviceSettings() {
        scope.launch {
            profileSwitchMutex.withLock {
                val session = stateFlow.value.profileSession ?: return@withLock
                persistence.persistWorkspaceNow()
                persistence.profileSettingsWriter.awaitPending()
                val adopted = withContext(dispatcherProvider.io) {
                    loadAdoptedActiveProfile(session)
                }
                if (adopted != null) {
                    applyActiveProfile(adopted)
                }
            }
        }
    }

    /**
     * Preferences are normalized before being merged into the profile and scheduled for saving.
     */
    fun onTtsPreferencesChanged(preferences: TtsProfileContent) {
        persistence.scheduleProfilePersistence {
            it.copy(prefs = it.prefs.copy(tts = preferences.normalized()))
        }
    }

    fun onAppearanceProfileChanged(appearance: AppearanceProfileContent) {
        persistence.persistAppearance { appearance }
    }

    /**
     * The book abbreviation resolver is synced first, even when there is no session or the prefs
     * are unchanged. An equal prefs object returns early with no state update or save.
     */
    fun onProfilePrefsChanged(prefs: ProfilePrefs) {
        persistence.syncBookAbbreviationResolver(prefs)
        val session = stateFlow.value.profileSession ?: return
        val previous = session.profile.prefs
        if (previous == prefs) {
            return
        }
        cacheStartupLocalizationLanguage(prefs.localizationLanguage)
        val updatedProfile = session.profile.copy(prefs = prefs)
        stateFlow.update {
            it.copy(
                profileSession = session.copy(profile = updatedProfile),
            )
        }
        persistence.profileSettingsWriter.saveProfile(
            session.profilePath,
            updatedProfile,
            SettingsSaveUrgency.IMMEDIATE,
        )
        // Only these five fields force Bible content to be rebuilt; for example, turning
        // usingNationalDigits on raises the request id from 4 to 5, while a localizationLanguage
        // change alone leaves it as is.
        val needsBibleContentReload = previous.workspace.versificationId != prefs.workspace.versificationId ||
            previous.workspace.versificationMode != prefs.workspace.versificationMode ||
            previous.workspace.showModuleVersificationWhereDiffers != prefs.workspace.showModuleVersificationWhereDiffers ||
            previous.bible.interaction.usingNationalDigits != prefs.bible.interaction.usingNationalDigits ||
            previous.bible.interaction.singleChapterMode != prefs.bible.interaction.singleChapterMode
        if (needsBibleContentReload) {
            stateFlow.update { it.copy(versificationContentReloadRequestId = it.versificationContentReloadRequestId + 1) }
        }
    }

    fun onActiveAnnotationCollectionChanged(collectionId: String) {
        // Whitespace is trimmed and blank ids fall back to "main", so " notes " becomes "notes"
        // and "  " becomes "main".
        val normalizedId = collectionId.trim().ifBlank { "main" }
        persistence.scheduleProfilePersistence { profile ->
            profile.copy(
                prefs = profile.prefs.copy(
                    annotation = profile.prefs.annotation.copy(
                        activeCollectionId = normalizedId,
                    ),
                ),
            )
        }
    }

    fun onMainMenuTabYFractionChanged(yFraction: Float) {
        // The fraction is clamped to 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0, before a
        // workspace save is scheduled.
        stateFlow.update { it.copy(mainMenuTabYFraction = yFraction.coerceIn(0f, 1f)) }
        persistence.scheduleWorkspacePersistence()
    }

    internal suspend fun applyActiveProfile(activeProfile: ActiveProfile) {
        // Binding first makes the writer target the new profile, so the migration saves below go
        // to it.
        persistence.profileSettingsWriter.bind(activeProfile)
        val hostSize = stateFlow.value.hostSize
        val tileGapPx = stateFlow.value.tileGapPx
        // The migration works from device app state, device workspace and the profile's shown
        // Bible features.
        val (migratedAppState, migratedDeviceWorkspace) = migrateBibleWindowSettingsSplit(
            deviceAppState = activeProfile.deviceAppState,
            deviceWorkspace = activeProfile.deviceWorkspace,
            profileShownFeatures = activeProfile.profile.prefs.bible.interaction.bibleShownFeatures,
        )
        // If migration changed nothing, the snapshot is used as is and nothing is written.
        // Otherwise only the parts that changed are saved immediately, and the app state always
        // goes to the fixed device path.
        val snapshot = if (migratedAppState == activeProfile.deviceAppState &&
            migratedDeviceWorkspace == activeProfile.deviceWorkspace
        ) {
            activeProfile
        } else {
            if (migratedAppState != activeProfile.deviceAppState) {
                persistence.profileSettingsWriter.saveDeviceAppState(
                    "device/app.device.json",
                    migratedAppState,
                    SettingsSaveUrgency.IMMEDIATE,
                )
            }
            if (migratedDeviceWorkspace != activeProfile.deviceWorkspace) {
                persistence.profileSettingsWriter.saveDeviceWorkspace(
                    activeProfile.deviceWorkspacePath,
                    migratedDeviceWorkspace,
                    SettingsSaveUrgency.IMMEDIATE,
                )
            }
            activeProfile.copy(
                deviceWorkspace = migratedDeviceWorkspace,
                deviceAppState = migratedAppState,
            )
        }
        // The snapshot gets its appearance style settled before mapping, and old Bible window view
        // models are invalidated before new windows are built.
        val resolvedSnapshot = appearance.ensureActiveAppearanceStyle(snapshot)
        invalidateBibleWindowViewModels()
        // Each saved position is mapped to a reference. With a coordinator, a missing module
        // abbreviation is filled from the primary Bible module and converted to the current
        // versification; without one, the plain reference is used.
        val workspaceState = WorkspaceMappers.ActiveProfile.toWorkspaceState(
            resolvedSnapshot,
            hostSize,
            tileGapPx,
            stateFlow.value.landscapeHost,
        ) { position ->
            val coordinator = versificationCoordinator
            if (coordinator != null) {
                val resolvedPosition = position.toNative().copy(
                    moduleAbbreviation = position.moduleAbbreviation
                        ?: resolvedSnapshot.profile.prefs.workspace.primaryBibleModuleAbbreviation,
                )
                coordinator.toCurrentForModule(resolvedPosition, position.scrollPercentage)
            } else {
                position.toBibleReference()
            }
        }
        // New windows stack above the highest restored one: zIndex values 1, 3 and 2 give 4, and
        // no windows give 1.
        store.nextZIndex = workspaceState.windows.maxOfOrNull { window -> window.zIndex }?.plus(1f) ?: 1f
        logger.log(
            "Applying profile to workspace: windows=${workspaceState.windows.size}, " +
                "layout=${workspaceState.landscapeArrangement.mode}/${workspaceState.portraitArrangement.mode}" +
                "${if (workspaceState.landscapeFreeArrangement) " free-landscape" else ""}" +
                "${if (workspaceState.portraitFreeArrangement) " free-portrait" else ""}, " +
                "activeWindow=${resolvedSnapshot.profile.workspace.activeWindowId}, " +
                "path=${resolvedSnapshot.profilePath}, " +
                "bibleWindows=${persistence.describeBibleWindowModules(resolvedSnapshot.profile)}",
        )
        persistence.syncBookAbbreviationResolver(resolvedSnapshot.profile.prefs)
        cacheStartupLocalizationLanguage(resolvedSnapshot.profile.prefs.localizationLanguage)
        // Reset so that a versification warm-up can be scheduled again for the new profile.
        biblePositionSync.bundledVersificationWarmScheduled = false
        // One update replaces the whole profile-dependent state. deviceAppState gets
        // activeProfilePath set to the applied path, and the view model epoch is increased so
        // windows built for the old profile are not reused.
        stateFlow.update {
            it.copy(
                profileLoaded = true,
                profileSession = WorkspaceProfileSession(
                    profilePath = resolvedSnapshot.profilePath,
                    deviceWorkspacePath = resolvedSnapshot.deviceWorkspacePath,
                    profile = resolvedSnapshot.profile,
                    deviceWorkspace = resolvedSnapshot.deviceWorkspace,
                    deviceAppState = resolvedSnapshot.deviceAppState,
                ),
                deviceAppState = resolvedSnapshot.deviceAppState.copy(
                    activeProfilePath = resolvedSnapshot.profilePath,
                ),
                windows = workspaceState.windows,
                landscapeArrangement = workspaceState.landscapeArrangement,
                portraitArrangement = workspaceState.portraitArrangement,
                landscapeFreeArrangement = workspaceState.landscapeFreeArrangement,
                portraitFreeArrangement = workspaceState.portraitFreeArrangement,
                mainMenuTabYFraction = workspaceState.mainMenuTabYFraction,
                mainMenuArrangement = workspaceState.mainMenuArrangement,
                bibleWindowControlButtonArrangement = workspaceState.bibleWindowControlButtonArrangement,
                commentaryWindowControlButtonArrangement = workspaceState.commentaryWindowControlButtonArrangement,
                dictionaryWindowControlButtonArrangement = workspaceState.dictionaryWindowControlButtonArrangement,
                noteWindowControlButtonArrangement = workspaceState.noteWindowControlButtonArrangement,
                noteFormattingControlButtonArrangement = workspaceState.noteFormattingControlButtonArrangement,
                bibleActionModeButtonArrangements = workspaceState.bibleActionModeButtonArrangements,
                bibleWindowViewModelEpoch = it.bibleWindowViewModelEpoch + 1,
            )
        }
        // Profile-scoped work is cancelled only after the new state is in place.
        store.cancelProfileScopedWork()
        biblePositionSync.onProfileApplied()
        // A pending provider preference wins; otherwise the OAuth bootstrap provider id is used,
        // and nothing is applied when both are null.
        val pendingCloudProviderId = cloudSync.pendingCloudSyncProviderPreference
            ?: stateFlow.value.cloudOAuthBootstrapProviderId
        if (pendingCloudProviderId != null) {
            cloudSync.applyCloudSyncProviderPreference(pendingCloudProviderId)
        }
        // Windows are auto-arranged only outside free arrangement and with more than one shown
        // window; freeArrangement is read from the state just updated.
        if (!stateFlow.value.freeArrangement && workspaceState.windows.shownWindows().size > 1) {
            layout.arrangeWindows()
        }
        // The Bible session is rebuilt from the new windows, the active window and the reference
        // target window of the applied profile.
        bibleSession.restore(
            WorkspaceMappers.BibleSession.sessionStateFromWorkspace(
                windows = workspaceState.windows,
                activeWindowId = resolvedSnapshot.profile.workspace.activeWindowId,
                referenceTargetBibleWindowId = resolvedSnapshot.profile.prefs.bible.interaction.referenceTargetBibleWindowId,
            ),
        )
        appearance.refreshWindowAppearanceStyles()
        biblePositionSync.scheduleEnsureVersificationPreparedForOpenBibleWindows(workspaceState.windows)
        // A snapshot carrying an unreadable path means a fallback was opened in its place, so the
        // notice is shown with defaultOpened set to true.
        resolvedSnapshot.unreadableProfilePath?.let { path ->
            showUnreadableProfileNotice(path, defaultOpened = true)
        }
        // The startup splash is resolved when no Bible window is shown. The profile switch splash
        // timeout is scheduled only once startup has finished.
        startup.resolveStartupSplashIfNoBibleWindowShown()
        if (startup.startupFinished) {
            startup.scheduleProfileSwitchSplashTimeout()
        }
    }
}
