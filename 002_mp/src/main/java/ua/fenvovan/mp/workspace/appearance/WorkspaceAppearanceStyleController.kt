/*
 * Keeps the workspace's active appearance style and the per-window Bible window styles in the
 * shared WorkspaceUiState flow, saves style choices to the profile and device workspace, and opens
 * and closes the style-related overlays. At startup or profile load, a style is resolved through
 * StartupAppearanceStyleResolver and published, which also updates the startup caches. User events
 * launch coroutines in the store's scope. Each one persists its change, updates the state flow and
 * then calls refreshWindowAppearanceStyles, which recomputes the per-window styles. The global
 * style has to be in the state before that refresh can do anything, because the refresh returns
 * early while activeAppearanceStyle is null. Auto-selection flags are switched on from module
 * language lookups that run on the io dispatcher.
 */
package ua.fenvovan.mp.workspace.appearance

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.diagnostics.StartupProcessLogger
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.dictionary.moduleLanguageCodes
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRepository
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.bible.BibleWindowSettingsContext
import ua.fenvovan.mp.domain.profile.bible.withWindowAppearanceStyleAutoSelected
import ua.fenvovan.mp.domain.profile.bible.withWindowAppearanceStyleName
import ua.fenvovan.mp.domain.profile.bible.withWindowInheritsCommonStyleColors
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleEditView
import ua.fenvovan.mp.domain.style.AppearanceStyleNameOperations
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository
import ua.fenvovan.mp.domain.style.combineAppearanceStyles
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.WorkspaceViewModel.WorkspaceUiState
import ua.fenvovan.mp.workspace.bible.WorkspaceBibleWindowMenuController
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayController
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType
import ua.fenvovan.mp.workspace.profile.WorkspaceCloudSyncController

/**
 * The two function parameters write the startup caches. The String? and the placeholder Int are
 * the values read from those caches at launch, and they seed the in-memory copies below so that
 * updateStartupCaches can skip writes that would change nothing.
 */
class WorkspaceAppearanceStyleController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
    private val profileRepository: ProfileRepository,
    private val appearanceStyleRepository: AppearanceStyleRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleRegistryRepository: ModuleRegistryRepository,
    private val deviceAppStateRepository: DeviceAppStateRepository,
    private val now: () -> String,
    private val logger: Logger,
    private val startupProcessLogger: StartupProcessLogger,
    private val dispatcherProvider: DispatcherProvider,
    private val cacheStartupWindowBackgroundArgb: (Int) -> Unit,
    private val cachedStartupAppearanceStyleName: String?,
    private val cacheStartupAppearanceStyleName: (String) -> Unit,
    private val startupSplashPlaceholderBackgroundArgb: Int,
) {
    /**
     * Every handler launches into the store's scope, so these coroutines share the store's
     * lifetime and its cancellation.
     */
    private val scope = store.scope
    // What the startup caches hold now, starting from the values read at launch.
    private var cachedStartupBackgroundArgb = startupSplashPlaceholderBackgroundArgb
    /**
     * Starts as null when nothing was cached at launch. In that case the first updateStartupCaches
     * call always writes the name, because a String never equals null.
     */
    private var lastCachedStartupAppearanceStyleName = cachedStartupAppearanceStyleName
    /**
     * This is the same flow object as store.stateFlow, so every update here is seen at once by
     * every other controller that shares the store.
     */
    internal val stateFlow: MutableStateFlow<WorkspaceUiState> = store.stateFlow
    /**
     * Built with the launch-time cached name. It is called below with no arguments, with a device
     * state only, and with a device state plus a requested name.
     */
    internal val startupAppearanceStyleResolver: StartupAppearanceStyleResolver = StartupAppearanceStyleResolver(
        deviceAppStateRepository = deviceAppStateRepository,
        appearanceStyleRepository = appearanceStyleRepository,
        profileRepository = profileRepository,
        cachedStyleName = cachedStartupAppearanceStyleName,
        now = now,
        logger = logger,
    )
    /**
     * Read through workspace on every access, not captured at construction, and the same holds for
     * the two getters below.
     */
    private val bibleWindowMenu: WorkspaceBibleWindowMenuController get() = workspace.bibleWindowMenu

    private val cloudSync: WorkspaceCloudSyncController get() = workspace.cloudSync

    private val overlays: WorkspaceOverlayController get() = workspace.overlays

    /**
     * Does nothing but log when a style is already in the state. Otherwise it runs the load as a
     * timed startup step.
     */
    internal suspend fun preloadStartupAppearanceStyleIfNeeded() {
        if (stateFlow.value.activeAppearanceStyle != null) {
            startupProcessLogger.log("Startup appearance style already loaded")
            return
        }
        startupProcessLogger.step("Loading startup appearance style") {
            loadStartupAppearanceStyle()
        }
    }

    /**
     * Calls resolve with no arguments, so the resolver uses its own inputs, including the cached
     * name it was built with.
     */
    internal suspend fun loadStartupAppearanceStyle() {
        publishAppearanceStyle(startupAppearanceStyleResolver.resolve())
    }

    /**
     * Returns the active profile, with the style name persisted when needed. If the state already
     * holds a style whose name and appearance mode match the profile, it skips resolution but
     * still reapplies the cloud sync device preferences and the persistence check. Otherwise it
     * resolves and publishes, and then persists the name the resolver returned, which is the one
     * actually published, rather than the requested name.
     */
    internal suspend fun ensureActiveAppearanceStyle(
        activeProfile: ActiveProfile,
    ): ActiveProfile {
        val requestedStyleName = activeProfile.profile.prefs.appearance.resolvedStyleName()
        val current = stateFlow.value
        if (current.activeAppearanceStyle != null &&
            current.activeAppearanceStyleName == requestedStyleName &&
            current.appearanceMode == activeProfile.deviceAppState.appearanceMode
        ) {
            cloudSync.applyCloudSyncDevicePreferences(activeProfile.deviceAppState)
            return persistAppearanceStyleNameIfNeeded(activeProfile, requestedStyleName)
        }
        val resolution = startupAppearanceStyleResolver.resolve(
            deviceAppState = activeProfile.deviceAppState,
            requestedStyleName = requestedStyleName,
        )
        publishAppearanceStyle(resolution)
        return persistAppearanceStyleNameIfNeeded(
            activeProfile = activeProfile,
            styleName = resolution.styleName,
        )
    }

    /**
     * Saves only when the prefs do not already hold this exact name with persisted set to true.
     * For example, persisted=false with the same name still saves, so that the flag becomes true.
     * The returned copy carries the new profile so callers stop using the old one.
     */
    private suspend fun persistAppearanceStyleNameIfNeeded(
        activeProfile: ActiveProfile,
        styleName: String,
    ): ActiveProfile {
        val appearance = activeProfile.profile.prefs.appearance
        if (appearance.persisted && appearance.activeStyleName == styleName) return activeProfile
        val nextProfile = activeProfile.profile.copy(
            prefs = activeProfile.profile.prefs.copy(
                appearance = appearance.copy(
                    activeStyleName = styleName,
                    persisted = true,
                ),
            ),
        )
        // IMMEDIATE urgency, written to the active profile's own path.
        persistence.profileSettingsWriter.saveProfile(
            path = activeProfile.profilePath,
            profile = nextProfile,
            urgency = SettingsSaveUrgency.IMMEDIATE,
        )
        return activeProfile.copy(profile = nextProfile)
    }

    private suspend fun resolveAppearanceStyleFromDeviceAppState(
        deviceAppState: DeviceAppState
    ): StartupAppearanceStyle {
        return startupAppearanceStyleResolver.resolve(deviceAppState)
    }

    private suspend fun applyResolvedAppearanceStyle(deviceAppState: DeviceAppState) {
        publishAppearanceStyle(resolveAppearanceStyleFromDeviceAppState(deviceAppState))
    }

    /**
     * Applies the cloud sync preferences first, then the startup caches, then one state update
     * that sets style, name, appearance mode and device state together, so collectors never see a
     * style paired with a mismatched mode. The logged prefsPut time measures only
     * updateStartupCaches, and the total covers the whole publish.
     */
    private fun publishAppearanceStyle(resolution: StartupAppearanceStyle) {
        val publishStartedAt = Clock.System.now().toEpochMilliseconds()
        cloudSync.applyCloudSyncDevicePreferences(resolution.deviceAppState)
        val backgroundArgbStartedAt = Clock.System.now().toEpochMilliseconds()
        val startupBackground = resolution.backgroundArgb()
        val backgroundArgbComputeTime = Clock.System.now().toEpochMilliseconds() - backgroundArgbStartedAt
        val prefsPutStartedAt = Clock.System.now().toEpochMilliseconds()
        updateStartupCaches(resolution.styleName, startupBackground)
        val prefsPutTime = Clock.System.now().toEpochMilliseconds() - prefsPutStartedAt
        stateFlow.update {
            it.copy(
                activeAppearanceStyle = resolution.style,
                activeAppearanceStyleName = resolution.styleName,
                appearanceMode = resolution.deviceAppState.appearanceMode,
                deviceAppState = resolution.deviceAppState,
            )
        }
        val publishTime = Clock.System.now().toEpochMilliseconds() - publishStartedAt
        logger.log("Appearance style publish name=${resolution.styleName} argbCompute=${backgroundArgbComputeTime}ms prefsPut=${prefsPutTime}ms (${publishTime}ms)")
    }

    /**
     * Dismisses both style dialogs before pushing, so at most one style selection overlay is on
     * the stack. Opening it for another window replaces the one bound to the previous window.
     */
    fun onOpenBibleWindowStyleSelectionDialog(windowId: String) {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.AppearanceStyleAutoSelect)
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.StyleSelection)
        overlays.pushOverlay(WorkspaceOverlay.StyleSelection(windowId))
    }

    fun onCloseBibleWindowStyleSelectionDialog() {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.StyleSelection)
    }

    /**
     * Closes the per-window selection first, so the two style dialogs are never stacked.
     */
    fun onOpenAppearanceStyleAutoSelectDialog() {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.StyleSelection)
        overlays.pushOverlay(WorkspaceOverlay.AppearanceStyleAutoSelect)
    }

    fun onCloseAppearanceStyleAutoSelectDialog() {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.AppearanceStyleAutoSelect)
    }

    /**
     * Both steps run in one coroutine. The new global style is in the state before the window
     * styles are recomputed against it.
     */
    fun onCommonAppearanceStyleSelected(styleName: String) {
        scope.launch {
            applyActiveAppearanceStyleSelection(styleName)
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * Does nothing without a profile session. The session is switched into per-window settings
     * mode before the window's style name is written, and the nullable name is passed on as given.
     * The device workspace is persisted before the state update, and the window styles are
     * refreshed last.
     */
    fun onWindowAppearanceStyleSelected(windowId: String, styleName: String?) {
        scope.launch {
            val session = stateFlow.value.profileSession ?: return@launch
            val updatedSession = bibleWindowMenu.profileSessionInPerWindowSettingsMode(session)
            val nextLocalProfile = updatedSession.deviceWorkspace.withWindowAppearanceStyleName(
                windowId = windowId,
                appearanceStyleName = styleName,
            )
            persistence.persistDeviceProfileState(nextLocalProfile)
            stateFlow.update {
                it.copy(
                    profileSession = updatedSession.copy(
                        deviceWorkspace = nextLocalProfile,
                    ),
                )
            }
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * The current flag is read synchronously when the user acts, so the toggle is based on that
     * moment. A window missing from the layout counts as false, which makes the toggle turn it on.
     * The coroutine then works from this captured session, not from the state at launch time.
     */
    fun onWindowAppearanceStyleAutoSelectionToggled(windowId: String) {
        val session = stateFlow.value.profileSession ?: return
        val currentEnabled = session.deviceWorkspace.workspaceLayout.windows
            .firstOrNull { it.workspaceWindowId == windowId }
            ?.appearanceStyleAutoSelected
            ?: false
        val nextEnabled = !currentEnabled
        scope.launch {
            val updatedSession = bibleWindowMenu.profileSessionInPerWindowSettingsMode(session)
            val nextLocalProfile = updatedSession.deviceWorkspace.withWindowAppearanceStyleAutoSelected(
                windowId = windowId,
                appearanceStyleAutoSelected = nextEnabled,
            )
            persistence.persistDeviceProfileState(nextLocalProfile)
            stateFlow.update {
                it.copy(
                    profileSession = updatedSession.copy(
                        deviceWorkspace = nextLocalProfile,
                    ),
                )
            }
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * Follows the same per-window-mode, persist, update and refresh sequence as the style
     * selection above.
     */
    fun onWindowInheritsCommonStyleColorsChanged(windowId: String, inheritsCommonColors: Boolean) {
        scope.launch {
            val session = stateFlow.value.profileSession ?: return@launch
            val updatedSession = bibleWindowMenu.profileSessionInPerWindowSettingsMode(session)
            val nextLocalProfile = updatedSession.deviceWorkspace.withWindowInheritsCommonStyleColors(
                windowId = windowId,
                inheritsCommonStyleColors = inheritsCommonColors,
            )
            persistence.persistDeviceProfileState(nextLocalProfile)
            stateFlow.update {
                it.copy(
                    profileSession = updatedSession.copy(
                        deviceWorkspace = nextLocalProfile,
                    ),
                )
            }
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * Saved to the fixed device path with DEFERRED urgency, unlike the IMMEDIATE profile saves.
     * The style is not republished and the window styles are not refreshed here.
     */
    fun onDeviceAppStateChanged(state: DeviceAppState) {
        persistence.profileSettingsWriter.saveDeviceAppState(
            path = "device/app.device.json",
            state = state,
            urgency = SettingsSaveUrgency.DEFERRED,
        )
        cloudSync.applyCloudSyncDevicePreferences(state)
        stateFlow.update { it.copy(deviceAppState = state) }
    }

    fun onEngageAppearanceStyleAutoSelection() {
        scheduleAppearanceStyleAutoSelectEngagement()
    }

    private fun scheduleAppearanceStyleAutoSelectEngagement() {
        scope.launch {
            engageAppearanceStyleAutoSelectionForAllWindows()
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * Returns early when there is no session, no device state, or both auto-select preferences are
     * off. Each Bible window is checked against a settings context built from the running
     * nextLocalProfile, so later windows see flags set earlier in the loop. A flag is set only
     * when the suggestion is non-null and non-blank and the window's flag is currently off. There
     * is one persist and one state update at the end, and only when something changed.
     */
    private suspend fun engageAppearanceStyleAutoSelectionForAllWindows() {
        val state = stateFlow.value
        val session = state.profileSession ?: return
        val appState = state.deviceAppState ?: return
        val appearance = session.profile.prefs.appearance
        if (!appearance.autoSelectByLanguage && !appearance.autoSelectByModule) return
        var updatedSession = session
        var nextLocalProfile = session.deviceWorkspace
        var changed = false
        for (window in state.windows) {
            val content = window.content as? WorkspaceWindowContent.Bible ?: continue
            // Passes the window's current book, so the catalog can answer per book rather than per
            // module.
            val language = bibleModuleLanguage(
                content.moduleAbbreviation,
                content.currentBibleReference().bookNumber,
            )
            val settingsContext = BibleWindowSettingsContext(
                profilePrefs = session.profile.prefs,
                deviceWorkspace = nextLocalProfile,
                deviceAppState = appState,
            )
            // A null language is passed as an empty string. A null suggestion skips the window.
            val autoStyleName = settingsContext.suggestedAutoSelectedAppearanceStyleName(
                moduleAbbreviation = content.moduleAbbreviation,
                moduleLanguage = language.orEmpty(),
            ) ?: continue
            if (autoStyleName.isNotBlank() && !settingsContext.windowAppearanceStyleAutoSelected(window.id)) {
                // Applied to the accumulated session each time, so earlier windows' changes are
                // carried along.
                updatedSession = bibleWindowMenu.profileSessionInPerWindowSettingsMode(updatedSession)
                nextLocalProfile = updatedSession.deviceWorkspace.withWindowAppearanceStyleAutoSelected(
                    windowId = window.id,
                    appearanceStyleAutoSelected = true,
                )
                updatedSession = updatedSession.copy(deviceWorkspace = nextLocalProfile)
                changed = true
            }
        }
        if (!changed) return
        persistence.persistDeviceProfileState(nextLocalProfile)
        stateFlow.update { it.copy(profileSession = updatedSession) }
    }

    /**
     * Runs on the io dispatcher. Returns null when the catalog gives no language.
     */
    suspend fun bibleModuleLanguage(moduleAbbreviation: String, bookNumber: Int? = null): String? =
        withContext(dispatcherProvider.io) {
            moduleCatalogRepository.bibleModuleLanguage(moduleAbbreviation, bookNumber)
        }

    /**
     * Merges the languages of installed Bible modules, whose language field is trimmed, with the
     * cached registry languages, treating a missing registry as empty. Both pass through
     * moduleLanguageCodes, blanks are dropped, duplicates are removed ignoring case with the first
     * occurrence kept, and the result is sorted. For example, installed [uk, en] and registry [EN,
     * de] become [uk, en, EN, de], then [uk, en, de], then [de, en, uk].
     */
    suspend fun loadAppearanceStyleAutoSelectLanguages(): List<String> =
        withContext(dispatcherProvider.io) {
            val installedLanguages = moduleCatalogRepository.listInstalledModules(ModuleKind.BIBLE)
                .flatMap { module -> moduleLanguageCodes(module.language.trim()) }
            val registryLanguages = moduleRegistryRepository.loadCachedModuleRegistryLanguages().orEmpty()
                .flatMap(::moduleLanguageCodes)
            (installedLanguages + registryLanguages)
                .filter(String::isNotBlank)
                .distinctBy { it.lowercase() }
                .sorted()
        }

    /**
     * Opens the style dialog with its default arguments. The next two open it in edit mode, either
     * for a named style or with no initial name.
     */
    fun onOpenAppearanceStyleDialog() {
        overlays.pushOverlay(WorkspaceOverlay.AppearanceStyle())
    }

    fun onOpenAppearanceStyleEditor(styleName: String) {
        overlays.pushOverlay(WorkspaceOverlay.AppearanceStyle(initialStyleName = styleName, startInEdit = true))
    }

    fun onOpenCurrentAppearanceStyleEditor() {
        overlays.pushOverlay(WorkspaceOverlay.AppearanceStyle(startInEdit = true))
    }

    /**
     * The edit view is stored per theme under the key "night" or "day". Nothing happens without a
     * device state or when that key already holds this view. Otherwise the map entry is replaced,
     * saved DEFERRED and published.
     */
    fun onAppearanceStyleEditViewChanged(nightTheme: Boolean, view: AppearanceStyleEditView) {
        val appState = stateFlow.value.deviceAppState ?: return
        val key = if (nightTheme) "night" else "day"
        if (appState.appearanceStyleEditViews[key] == view) return
        val nextAppState = appState.copy(
            appearanceStyleEditViews = appState.appearanceStyleEditViews + (key to view),
        )
        persistence.profileSettingsWriter.saveDeviceAppState(
            path = "device/app.device.json",
            state = nextAppState,
            urgency = SettingsSaveUrgency.DEFERRED,
        )
        stateFlow.update { it.copy(deviceAppState = nextAppState) }
    }

    fun onCloseAppearanceStyleDialog() {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.AppearanceStyle)
    }

    /**
     * The dialog is dismissed only after the selection and the window refresh have both finished.
     */
    fun onAppearanceStyleSelected(styleName: String) {
        scope.launch {
            applyActiveAppearanceStyleSelection(styleName)
            refreshWindowAppearanceStyles()
            overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.AppearanceStyle)
        }
    }

    /**
     * Entry point for callers outside a coroutine. It does not wait for the refresh to finish.
     */
    internal fun scheduleWindowAppearanceStylesRefresh() {
        scope.launch { refreshWindowAppearanceStyles() }
    }

    /**
     * Rebuilds windowAppearanceStyles, keyed by window id in window order. Non-Bible windows, and
     * windows whose resolved name equals the global name, get no entry, so a missing key means the
     * global style applies. Returns without change when the session, the device state or the
     * global style is missing. When the rebuilt map equals the current one, nothing is emitted.
     */
    internal suspend fun refreshWindowAppearanceStyles() {
        val state = stateFlow.value
        val session = state.profileSession ?: return
        val appState = state.deviceAppState ?: return
        val settingsContext = BibleWindowSettingsContext(
            profilePrefs = session.profile.prefs,
            deviceWorkspace = session.deviceWorkspace,
            deviceAppState = appState,
        )
        val globalStyle = state.activeAppearanceStyle ?: return
        // A null global name becomes an empty string for the per-window comparison.
        val globalStyleName = state.activeAppearanceStyleName.orEmpty()
        val nextStyles = linkedMapOf<String, AppearanceStyle>()
        for (window in state.windows) {
            val content = window.content as? WorkspaceWindowContent.Bible ?: continue
            val language = bibleModuleLanguage(
                content.moduleAbbreviation,
                content.currentBibleReference().bookNumber,
            )
            val styleName = settingsContext.resolvedWindowAppearanceStyleName(
                windowId = window.id,
                moduleAbbreviation = content.moduleAbbreviation,
                moduleLanguage = language.orEmpty(),
            )
            if (styleName == globalStyleName) continue
            val inheritCommon = settingsContext.windowInheritsCommonStyleColors(window.id)
            nextStyles[window.id] =
                resolveCombinedWindowAppearanceStyle(styleName, globalStyleName, globalStyle, inheritCommon)
        }
        // Map equality compares the entries, so an unchanged set of styles causes no new state
        // emission.
        if (nextStyles == state.windowAppearanceStyles) return
        stateFlow.update { it.copy(windowAppearanceStyles = nextStyles) }
    }

    /**
     * Uses the same resolution as the window refresh, but for the given module and book, which may
     * differ from the window's current content, and it picks the name through
     * verseListAppearanceStyleName. It returns the global style object itself when the names
     * match, and null when the session, the device state or the global style is missing.
     */
    suspend fun appearanceStyleForWindowModule(
        windowId: String,
        moduleAbbreviation: String,
        bookNumber: Int? = null,
    ): AppearanceStyle? {
        val state = stateFlow.value
        val session = state.profileSession ?: return null
        val appState = state.deviceAppState ?: return null
        val globalStyle = state.activeAppearanceStyle ?: return null
        val globalStyleName = state.activeAppearanceStyleName.orEmpty()
        val settingsContext = BibleWindowSettingsContext(
            profilePrefs = session.profile.prefs,
            deviceWorkspace = session.deviceWorkspace,
            deviceAppState = appState,
        )
        val language = bibleModuleLanguage(moduleAbbreviation, bookNumber)
        val styleName = settingsContext.verseListAppearanceStyleName(
            windowId = windowId,
            moduleAbbreviation = moduleAbbreviation,
            moduleLanguage = language.orEmpty(),
        )
        if (styleName == globalStyleName) return globalStyle
        val inheritCommon = settingsContext.windowInheritsCommonStyleColors(windowId)
        return resolveCombinedWindowAppearanceStyle(styleName, globalStyleName, globalStyle, inheritCommon)
    }

    /**
     * Loads the window's own style and lays it over the global one. inheritCommonColors is passed
     * on to combineAppearanceStyles.
     */
    private suspend fun resolveCombinedWindowAppearanceStyle(
        styleName: String,
        globalStyleName: String,
        globalStyle: AppearanceStyle,
        inheritCommonColors: Boolean,
    ): AppearanceStyle {
        val windowStyle = resolveWindowAppearanceStyle(styleName, globalStyleName, globalStyle)
        return combineAppearanceStyles(globalStyle, windowStyle, inheritCommonColors)
    }

    /**
     * Matching names reuse the global style without a repository call. Any other name is resolved
     * from the repository with the current now() value.
     */
    private suspend fun resolveWindowAppearanceStyle(
        styleName: String,
        globalStyleName: String,
        globalStyle: AppearanceStyle,
    ): AppearanceStyle {
        if (styleName == globalStyleName) return globalStyle
        return appearanceStyleRepository.resolveStyle(styleName, now())
    }

    /**
     * Runs on io. Any exception from the repository becomes null, so callers see the same result
     * for a failure as for no style.
     */
    suspend fun resetAppearanceStyleFromLegacy(styleName: String): AppearanceStyle? =
        withContext(dispatcherProvider.io) {
            runCatching {
                appearanceStyleRepository.resetStyleFromLegacyTheme(styleName, now())
            }.getOrNull()
        }

    /**
     * Republishes only when a style came back and it is the active one. The window refresh always
     * runs, since windows may use this style.
     */
    fun onAppearanceStyleResetFromLegacy(styleName: String, style: AppearanceStyle?) {
        scope.launch {
            if (style != null && stateFlow.value.activeAppearanceStyleName == styleName) {
                applyActiveAppearanceStyleSelection(styleName, style)
            }
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * Stored references to the deleted name are rewritten to the fallback first. The active
     * selection switches to the fallback only if the active style was the one deleted, which
     * resolves the fallback from the repository. The window refresh comes last.
     */
    fun onAppearanceStyleDeleted(styleName: String) {
        scope.launch {
            val fallback = "Material 1"
            applyAppearanceStyleDeleted(styleName, fallback)
            if (stateFlow.value.activeAppearanceStyleName == styleName) {
                applyActiveAppearanceStyleSelection(fallback)
            }
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * The saved style is passed in directly, so the active style is republished without reloading
     * it from the repository.
     */
    fun onAppearanceStyleSaved(styleName: String, style: AppearanceStyle) {
        scope.launch {
            if (stateFlow.value.activeAppearanceStyleName == styleName) {
                applyActiveAppearanceStyleSelection(styleName, style)
            }
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * Stored references are renamed before the active check. That check still sees oldName,
     * because applyAppearanceStyleRenamed changes only the profile appearance and the device
     * workspace, not activeAppearanceStyleName.
     */
    fun onRenameAndSaveAppearanceStyle(oldName: String, newName: String, style: AppearanceStyle) {
        scope.launch {
            applyAppearanceStyleRenamed(oldName, newName)
            if (stateFlow.value.activeAppearanceStyleName == oldName) {
                applyActiveAppearanceStyleSelection(newName, style)
            }
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * The profile appearance is always handed to persistAppearance. The device workspace is
     * persisted and published only when a session exists and the rewrite actually changed it.
     */
    private fun applyAppearanceStyleDeleted(deletedStyleName: String, fallbackStyleName: String) {
        persistence.persistAppearance { appearance ->
            AppearanceStyleNameOperations.withAppearanceStyleDeleted(appearance, deletedStyleName, fallbackStyleName)
        }
        val session = stateFlow.value.profileSession ?: return
        val nextLocal = AppearanceStyleNameOperations.withAppearanceStyleDeleted(
            session.deviceWorkspace,
            deletedStyleName,
            fallbackStyleName,
        )
        if (nextLocal != session.deviceWorkspace) {
            persistence.persistDeviceProfileState(nextLocal)
            stateFlow.update { it.copy(profileSession = session.copy(deviceWorkspace = nextLocal)) }
        }
    }

    /**
     * Renaming to the same name does nothing. Otherwise it follows the same
     * profile-then-device-workspace steps as the deletion above.
     */
    private fun applyAppearanceStyleRenamed(oldName: String, newName: String) {
        if (oldName == newName) return
        persistence.persistAppearance { appearance ->
            AppearanceStyleNameOperations.withAppearanceStyleRenamed(appearance, oldName, newName)
        }
        val session = stateFlow.value.profileSession ?: return
        val nextLocal = AppearanceStyleNameOperations.withAppearanceStyleRenamed(
            session.deviceWorkspace,
            oldName,
            newName,
        )
        if (nextLocal != session.deviceWorkspace) {
            persistence.persistDeviceProfileState(nextLocal)
            stateFlow.update { it.copy(profileSession = session.copy(deviceWorkspace = nextLocal)) }
        }
    }

    /**
     * Uses the given style, or resolves the name on io when none is given. With a session, the
     * profile is saved IMMEDIATE with this name and persisted=true. The startup background is
     * computed only when a device state exists, and otherwise only the name is cached. Unlike
     * publishAppearanceStyle, it leaves appearanceMode and the cloud sync preferences untouched,
     * and it writes back the device state read at the start.
     */
    internal suspend fun applyActiveAppearanceStyleSelection(styleName: String, style: AppearanceStyle? = null) {
        val resolvedStyle = style ?: withContext(dispatcherProvider.io) {
            appearanceStyleRepository.resolveStyle(styleName, now())
        }
        val deviceAppState = stateFlow.value.deviceAppState
        stateFlow.value.profileSession?.let { session ->
            val nextProfile = session.profile.copy(
                prefs = session.profile.prefs.copy(
                    appearance = session.profile.prefs.appearance.copy(
                        activeStyleName = styleName,
                        persisted = true,
                    ),
                ),
            )
            persistence.persistProfile(nextProfile, SettingsSaveUrgency.IMMEDIATE)
        }
        updateStartupCaches(
            styleName = styleName,
            backgroundArgb = deviceAppState?.let { appState ->
                StartupAppearanceStyle(
                    style = resolvedStyle,
                    styleName = styleName,
                    deviceAppState = appState,
                ).backgroundArgb()
            },
        )
        stateFlow.update {
            it.copy(
                activeAppearanceStyleName = styleName,
                activeAppearanceStyle = resolvedStyle,
                deviceAppState = deviceAppState,
            )
        }
    }

    // Each startup cache is written only when its value differs from what it holds now, so a
    // switch back to the launch style is written too.
    private fun updateStartupCaches(styleName: String, backgroundArgb: Int?) {
        // For example, with the launch placeholder as X, a publish whose background is X writes
        // nothing, while Y calls the cache callback and records Y. A null background never writes.
        if (backgroundArgb != null && backgroundArgb != cachedStartupBackgroundArgb) {
            cacheStartupWindowBackgroundArgb(backgroundArgb)
            cachedStartupBackgroundArgb = backgroundArgb
        }
        if (styleName != lastCachedStartupAppearanceStyleName) {
            cacheStartupAppearanceStyleName(styleName)
            lastCachedStartupAppearanceStyleName = styleName
        }
    }

    /**
     * Runs the auto-selection check with no previous language, so only the window's existing flag
     * and the suggestion decide.
     */
    internal fun maybeEnableAppearanceStyleAutoSelection(windowId: String, moduleAbbreviation: String) {
        scope.launch {
            enableAppearanceStyleAutoSelectionIfApplicable(windowId, moduleAbbreviation)
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * Resolves the previous book's language, so the check can skip windows where a book change
     * kept the same language.
     */
    internal fun onBibleWindowBookChanged(windowId: String, moduleAbbreviation: String, previousBookNumber: Int) {
        scope.launch {
            val previousLanguage = bibleModuleLanguage(moduleAbbreviation, previousBookNumber)
            enableAppearanceStyleAutoSelectionIfApplicable(windowId, moduleAbbreviation, previousLanguage)
            refreshWindowAppearanceStyles()
        }
    }

    /**
     * Pairs each current Bible window with the previous window of the same id. Only a window that
     * keeps its module but changes book triggers the book-change handling, while module changes
     * and new windows are skipped. The loop is synchronous and launches one coroutine per affected
     * window.
     */
    internal fun onBibleWindowPlacesApplied(previousWindows: List<WorkspaceWindow>) {
        for (window in stateFlow.value.windows) {
            val content = window.content as? WorkspaceWindowContent.Bible ?: continue
            val previousContent = previousWindows
                .firstOrNull { it.id == window.id }
                ?.content as? WorkspaceWindowContent.Bible
                ?: continue
            if (previousContent.moduleAbbreviation != content.moduleAbbreviation) continue
            val previousBookNumber = previousContent.currentBibleReference().bookNumber
            val nextBookNumber = content.currentBibleReference().bookNumber
            if (previousBookNumber != nextBookNumber) {
                onBibleWindowBookChanged(window.id, content.moduleAbbreviation, previousBookNumber)
            }
        }
    }

    /**
     * The book comes from the window's current content, and a missing window gives a null book.
     * When a previous language is given and equals the new one ignoring case, nothing changes. A
     * null new language never equals a non-null previous one. It also returns when there is no
     * suggestion, no layout for the window, the flag is already on, or the suggestion is blank.
     * Otherwise it switches to per-window mode, sets the flag, persists it and publishes it.
     */
    private suspend fun enableAppearanceStyleAutoSelectionIfApplicable(
        windowId: String,
        moduleAbbreviation: String,
        skipWhenPreviousLanguageEquals: String? = null,
    ) {
        val state = stateFlow.value
        val session = state.profileSession ?: return
        val appState = state.deviceAppState ?: return
        val window = state.windows.firstOrNull { it.id == windowId }
        val bibleContent = window?.content as? WorkspaceWindowContent.Bible
        val bookNumber = bibleContent?.currentBibleReference()?.bookNumber
        val language = bibleModuleLanguage(moduleAbbreviation, bookNumber)
        if (skipWhenPreviousLanguageEquals != null &&
            language.equals(skipWhenPreviousLanguageEquals, ignoreCase = true)
        ) return
        val settingsContext = BibleWindowSettingsContext(
            profilePrefs = session.profile.prefs,
            deviceWorkspace = session.deviceWorkspace,
            deviceAppState = appState,
        )
        val suggestedStyleName = settingsContext.suggestedAutoSelectedAppearanceStyleName(
            moduleAbbreviation = moduleAbbreviation,
            moduleLanguage = language.orEmpty(),
        ) ?: return
        val layout = settingsContext.windowLayout(windowId) ?: return
        if (layout.appearanceStyleAutoSelected || suggestedStyleName.isBlank()) return
        val updatedSession = bibleWindowMenu.profileSessionInPerWindowSettingsMode(session)
        val nextLocal = updatedSession.deviceWorkspace.withWindowAppearanceStyleAutoSelected(windowId, appearanceStyleAutoSelected = true)
        persistence.persistDeviceProfileState(nextLocal)
        stateFlow.update { it.copy(profileSession = updatedSession.copy(deviceWorkspace = nextLocal)) }
    }
}
