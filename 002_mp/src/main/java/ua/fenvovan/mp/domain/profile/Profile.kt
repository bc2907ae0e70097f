/*
 * Holds one persisted user profile as an immutable record, where every change returns a copy. Each
 * with-method returns the same instance when its inputs leave nothing to change. Per-window style
 * overrides are merged in from a DeviceWorkspace by matching window ids. The module methods point
 * Bible windows and the primary module away from abbreviations that are blank, not installed and
 * not composite. The companion object supplies the kind strings, schema versions and storage
 * paths, plus helpers that turn a profile path into a base name.
 */
package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.domain.module.composite.CompositeBibleModules
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspace
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindow
import ua.fenvovan.mp.domain.profile.workspace.ProfileWorkspaceWindowType

/**
 * Only createdAt and updatedAt lack defaults, so those two timestamps are all a caller must
 * supply.
 */
data class Profile(
    val kind: String = KIND,
    val schemaVersion: Int = SCHEMA_VERSION,
    val createdAt: String,
    val updatedAt: String,
    val prefs: ProfilePrefs = ProfilePrefs.DEFAULT,
    val workspace: ProfileWorkspace = ProfileWorkspace(),
    val sync: ProfileSync = ProfileSync(),
    val deviceSettingsTemplate: DeviceSettingsTemplate? = null,
) {
    /**
     * Reports legacy device settings whenever the chromePersisted flag in prefs.workspace is set.
     */
    val hasLegacyDeviceSettings: Boolean
        get() = prefs.workspace.chromePersisted

    /**
     * Copies four style fields onto each window from the device layout entry whose
     * workspaceWindowId equals the window's id, overwriting values the window already has. Windows
     * with no matching entry are kept as they are.
     */
    fun withWindowOverridesFrom(deviceWorkspace: DeviceWorkspace): Profile {
        val byWindowId = deviceWorkspace.workspaceLayout.windows.associateBy { it.workspaceWindowId }
        val nextWindows = workspace.windows.map { window ->
            val layout = byWindowId[window.id] ?: return@map window
            window.copy(
                bibleShownFeatures = layout.bibleShownFeatures,
                appearanceStyleName = layout.appearanceStyleName,
                appearanceStyleAutoSelected = layout.appearanceStyleAutoSelected,
                inheritsCommonStyleColors = layout.inheritsCommonStyleColors,
            )
        }
        // Structural equality lets an unchanged merge return this rather than an equal copy.
        if (nextWindows == workspace.windows) return this
        return copy(workspace = workspace.copy(windows = nextWindows))
    }

    /**
     * Works like withWindowOverridesFrom, except that windows whose hasWindowOverrides is true are
     * skipped. Only windows without overrides of their own take the device values.
     */
    fun withMissingWindowOverridesFrom(deviceWorkspace: DeviceWorkspace): Profile {
        val byWindowId = deviceWorkspace.workspaceLayout.windows.associateBy { it.workspaceWindowId }
        val nextWindows = workspace.windows.map { window ->
            if (window.hasWindowOverrides) return@map window
            val layout = byWindowId[window.id] ?: return@map window
            window.copy(
                bibleShownFeatures = layout.bibleShownFeatures,
                appearanceStyleName = layout.appearanceStyleName,
                appearanceStyleAutoSelected = layout.appearanceStyleAutoSelected,
                inheritsCommonStyleColors = layout.inheritsCommonStyleColors,
            )
        }
        if (nextWindows == workspace.windows) return this
        return copy(workspace = workspace.copy(windows = nextWindows))
    }

    fun withoutDeviceValues(): Profile = copy(prefs = ProfileDeviceSettings.withoutDeviceValues(prefs))

    fun withInitialBibleModule(
        abbreviation: String,
        systemLanguage: String?,
        isInstalled: (String) -> Boolean,
    ): Profile {
        val requestedModule = abbreviation.trim()
        // A blank abbreviation returns the profile untouched, and moduleDownloadLastLanguage is
        // not filled in either.
        if (requestedModule.isBlank()) return this

        val nextWindows = workspace.windows.map { window ->
            window.withRepointedBibleModuleIfNeeded(
                fallbackAbbreviation = requestedModule,
                isInstalled = isInstalled,
            )
        }
        val currentPrimary = prefs.workspace.primaryBibleModuleAbbreviation.trim()
        // A usable primary is kept. Otherwise the first shown BIBLE window with a usable module is
        // taken, looking at the windows after repointing, and requestedModule is the fallback.
        // Example: the primary "A" is not installed and every window is repointed to "B", so the
        // primary becomes "B". If "B" is also unusable, the fallback still makes it "B".
        val nextPrimary = when {
            !currentPrimary.needsModuleRepoint(isInstalled) -> currentPrimary
            else -> nextWindows.firstOrNull { window ->
                window.type == ProfileWorkspaceWindowType.BIBLE &&
                    window.shown &&
                    !window.moduleAbbreviation.needsModuleRepoint(isInstalled)
            }?.moduleAbbreviation?.trim()?.ifBlank { requestedModule } ?: requestedModule
        }

        return copy(
            workspace = workspace.copy(windows = nextWindows),
            prefs = prefs.copy(
                workspace = prefs.workspace.copy(primaryBibleModuleAbbreviation = nextPrimary),
                modules = prefs.modules.copy(
                    moduleDownloadLastLanguage = prefs.modules.moduleDownloadLastLanguage ?: systemLanguage,
                ),
            ),
        )
    }

    /**
     * Applies the same tests that withInitialBibleModule acts on, so a false result means that
     * method would leave every window and the primary unchanged.
     */
    fun needsInstalledBibleRepoint(isInstalled: (String) -> Boolean): Boolean {
        val primary = prefs.workspace.primaryBibleModuleAbbreviation.trim()
        if (primary.needsModuleRepoint(isInstalled)) return true
        return workspace.windows.any { window ->
            window.type == ProfileWorkspaceWindowType.BIBLE &&
                window.needsBibleModuleRepoint(isInstalled)
        }
    }

    private fun ProfileWorkspaceWindow.withRepointedBibleModuleIfNeeded(
        fallbackAbbreviation: String,
        isInstalled: (String) -> Boolean,
    ): ProfileWorkspaceWindow {
        // Non-Bible windows, and Bible windows whose module and position are both usable, are
        // returned unchanged.
        if (type != ProfileWorkspaceWindowType.BIBLE || !needsBibleModuleRepoint(isInstalled)) return this

        val nextModule = moduleAbbreviation.trim()
            .let { current -> if (current.needsModuleRepoint(isInstalled)) fallbackAbbreviation else current }
        val currentPosition = position
        val currentPositionModule = currentPosition?.moduleAbbreviation?.trim().orEmpty()
        val nextPosition = when {
            // A window with no saved position starts at GENESIS_START in the new module.
            currentPosition == null -> SavedBiblePosition.GENESIS_START.copy(moduleAbbreviation = nextModule)
            // Only an unusable position module is replaced, so a position in another usable module
            // survives.
            currentPositionModule.needsModuleRepoint(isInstalled) -> currentPosition.copy(
                moduleAbbreviation = nextModule,
            )
            else -> currentPosition
        }
        // Compares against the untrimmed original, so a usable module with surrounding spaces is
        // copied in trimmed form.
        if (nextModule == moduleAbbreviation && nextPosition == position) return this
        return copy(
            moduleAbbreviation = nextModule,
            position = nextPosition,
        )
    }

    private fun ProfileWorkspaceWindow.needsBibleModuleRepoint(isInstalled: (String) -> Boolean): Boolean {
        if (moduleAbbreviation.needsModuleRepoint(isInstalled)) return true
        val currentPositionModule = position?.moduleAbbreviation?.trim().orEmpty()
        // A missing position counts as needing a repoint even when the module itself is usable.
        return position == null || currentPositionModule.needsModuleRepoint(isInstalled)
    }

    // A module needs repointing when it is blank, not installed and not a known composite module.
    private fun String.needsModuleRepoint(isInstalled: (String) -> Boolean): Boolean {
        val abbreviation = trim()
        if (abbreviation.isBlank()) return true
        return !isInstalled(abbreviation) &&
            CompositeBibleModules { prefs }.find(abbreviation) == null
    }

    fun withMigratedActivitySettings(
        appearance: AppearanceProfileContent? = null,
    ): Profile {
        // Migration runs once, and after appearance is persisted the call is a no-op. Before that,
        // the given content or the default is stored and marked persisted.
        if (prefs.appearance.persisted) return this
        return copy(
            prefs = prefs.copy(
                appearance = (appearance ?: AppearanceProfileContent.DEFAULT).copy(
                    persisted = true,
                ),
            ),
        )
    }

    companion object {
        const val KIND = "fenvovan.profile"
        const val DEVICE_PROFILE_KIND = "fenvovan.profile.device"
        const val DEVICE_APP_KIND = "fenvovan.app.device"
        const val LEGACY_DEVICE_PROFILE_KIND = "fenvovan.profile.local"
        const val LEGACY_DEVICE_APP_KIND = "fenvovan.app.local"
        const val SCHEMA_VERSION = 2
        const val SCHEMA_VERSION_FLAT_CONTENT = 1
        const val DEVICE_STATE_SCHEMA_VERSION = 1
        const val DEVICE_PROFILE_SCHEMA_VERSION = 2
        const val DEFAULT_PROFILE_PATH = "user/profiles/default.profile.json"
        const val DEFAULT_DEVICE_PROFILE_PATH = "device/profiles/default.profile.device.json"
        const val DEVICE_APP_STATE_PATH = "device/app.device.json"
        const val LEGACY_DEFAULT_DEVICE_PROFILE_PATH = "device/profiles/default.profile.local.json"
        const val LEGACY_DEVICE_APP_STATE_PATH = "device/app.local.json"

        /**
         * Takes the last path segment and strips ".profile.json". For example,
         * "user/profiles/work.profile.json" gives "work", while "x/" and "x/.profile.json" both
         * give "default".
         */
        fun baseNameFromPath(path: String): String =
            path.substringAfterLast('/')
                .ifBlank { "default.profile.json" }
                .removeSuffix(".profile.json")
                .ifBlank { "default" }

        /**
         * Also true for any path whose base name is "default", such as
         * "other/default.profile.json".
         */
        fun isDefaultPath(path: String): Boolean =
            path == DEFAULT_PROFILE_PATH || baseNameFromPath(path) == "default"
    }
}
