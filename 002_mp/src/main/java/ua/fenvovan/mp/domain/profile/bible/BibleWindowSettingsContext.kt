/*
 * Answers Bible window display questions (appearance style, content scale and shown features) by
 * combining profile preferences with the device's workspace layout and app state. Every per-window
 * lookup goes through windowLayout, so an id not in the layout falls back to profile- or
 * device-wide values. Style names resolve in layers: module-driven auto-selection first, then the
 * window's own non-blank style name, then the profile's global style. The class holds only its
 * three inputs and recomputes each answer per call.
 */
package ua.fenvovan.mp.domain.profile.bible

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceWindowLayout
import ua.fenvovan.mp.domain.profile.workspace.notesContentScalePercentage
import ua.fenvovan.mp.domain.profile.workspace.studyContentScalePercentage
import ua.fenvovan.mp.domain.style.AppearanceStyleAutoSelect

data class BibleWindowSettingsContext(
    val profilePrefs: ProfilePrefs,
    val deviceWorkspace: DeviceWorkspace,
    val deviceAppState: DeviceAppState,
) {
    /**
     * Linear search over the layout's windows; the first match wins, and null means the id is
     * unknown.
     */
    fun windowLayout(windowId: String): WorkspaceWindowLayout? =
        deviceWorkspace.workspaceLayout.windows.find { it.workspaceWindowId == windowId }

    fun studyContentScalePercentage(): Int =
        deviceAppState.studyContentScalePercentage()

    fun notesContentScalePercentage(): Int =
        deviceAppState.notesContentScalePercentage()

    /**
     * An unknown window feeds 100 into normalization, so it gets whatever normalizedPercentage
     * makes of 100.
     */
    fun perWindowContentScalePercentage(windowId: String): Int =
        WorkspaceContentScale.normalizedPercentage(
            windowLayout(windowId)?.contentScalePercentage ?: 100,
        )

    /**
     * A window that exists but has null features also takes the profile-wide features.
     */
    fun perWindowShownFeatures(windowId: String): BibleShownFeatures =
        windowLayout(windowId)?.bibleShownFeatures ?: profilePrefs.bible.interaction.bibleShownFeatures

    fun globalAppearanceStyleName(): String =
        profilePrefs.appearance.resolvedStyleName()

    /**
     * A blank name such as " " counts as unset, so the window shows the global style.
     */
    fun perWindowAppearanceStyleName(windowId: String): String =
        windowLayout(windowId)
            ?.appearanceStyleName
            ?.takeIf { it.isNotBlank() }
            ?: globalAppearanceStyleName()

    fun suggestedAutoSelectedAppearanceStyleName(
        moduleAbbreviation: String,
        moduleLanguage: String,
    ): String? =
        AppearanceStyleAutoSelect.styleNameForModule(
            profilePrefs.appearance,
            moduleAbbreviation,
            moduleLanguage,
        )

    /**
     * Returns null when the window is missing or its auto-select flag is off; otherwise the module
     * lookup can still return null.
     */
    fun autoSelectedAppearanceStyleName(
        windowId: String,
        moduleAbbreviation: String,
        moduleLanguage: String,
    ): String? {
        val windowLayout = windowLayout(windowId) ?: return null
        if (!windowLayout.appearanceStyleAutoSelected) return null
        return AppearanceStyleAutoSelect.styleNameForModule(
            profilePrefs.appearance,
            moduleAbbreviation,
            moduleLanguage,
        )
    }

    /**
     * Precedence: auto-selected style, then the explicit window style, then the global style.
     */
    fun resolvedWindowAppearanceStyleName(
        windowId: String,
        moduleAbbreviation: String,
        moduleLanguage: String,
    ): String =
        autoSelectedAppearanceStyleName(windowId, moduleAbbreviation, moduleLanguage)
            ?: perWindowAppearanceStyleName(windowId)

    /**
     * Unlike autoSelectedAppearanceStyleName, this ignores the window's auto-select flag and tries
     * the module suggestion first.
     */
    fun verseListAppearanceStyleName(
        windowId: String,
        moduleAbbreviation: String,
        moduleLanguage: String,
    ): String =
        suggestedAutoSelectedAppearanceStyleName(moduleAbbreviation, moduleLanguage)
            ?: resolvedWindowAppearanceStyleName(windowId, moduleAbbreviation, moduleLanguage)

    // Resolves the window style without any module information.
    fun resolvedAppearanceStyleName(windowId: String): String =
        resolvedWindowAppearanceStyleName(windowId, "", "")

    /**
     * Builds a fresh WorkspaceContentScale from device state and workspace on every call.
     */
    fun resolvedContentScalePercentage(windowId: String): Int =
        WorkspaceContentScale
            .from(deviceAppState, deviceWorkspace)
            .resolvedBiblePercentage(windowId)

    /**
     * Module-specific features from the profile override the window's own.
     */
    fun resolvedShownFeatures(
        windowId: String,
        moduleAbbreviation: String?,
    ): BibleShownFeatures =
        profilePrefs.bible.interaction.engagedModuleShownFeatures(moduleAbbreviation)
            ?: perWindowShownFeatures(windowId)

    /**
     * An unknown window defaults to inheriting colors.
     */
    fun windowInheritsCommonStyleColors(windowId: String): Boolean =
        windowLayout(windowId)?.inheritsCommonStyleColors ?: true

    /**
     * An unknown window is treated as not auto-selected.
     */
    fun windowAppearanceStyleAutoSelected(windowId: String): Boolean =
        windowLayout(windowId)?.appearanceStyleAutoSelected ?: false

    fun explicitWindowAppearanceStyleName(windowId: String): String? =
        windowLayout(windowId)?.appearanceStyleName?.takeIf { it.isNotBlank() }

    /**
     * Also true when a window explicitly names the same style as the global one.
     */
    fun usesCommonAppearanceStyle(
        windowId: String,
        moduleAbbreviation: String,
        moduleLanguage: String,
    ): Boolean =
        resolvedWindowAppearanceStyleName(windowId, moduleAbbreviation, moduleLanguage) ==
            globalAppearanceStyleName()
}
