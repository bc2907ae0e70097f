package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.domain.profile.workspace.WorkspaceLayout

/**
 * The device-local workspace of a profile: the window layout and per-device settings that belong
 * to this device only.
 */
public data class DeviceWorkspace(
    public val kind: String = "fenvovan.profile.device",
    public val schemaVersion: Int = 2,
    /** Profile reference, as produced by [ProfilePaths.profileRefForPath]. */
    public val profileRef: String,
    /** When this device last wrote this workspace. */
    public val updatedAt: String,
    /** The device-local window layout. */
    public val workspaceLayout: WorkspaceLayout = WorkspaceLayout(),
    /** The device-local settings; null until a template has been adopted. */
    public val settings: ProfileDeviceSettings? = null,
    /** The [DeviceSettingsTemplate.pushId] this device last adopted; null until the first adoption. */
    public val lastAdoptedPushId: String? = null,
    public val extensions: Map<String, String> = emptyMap(),
) {

    /** Files written before schema version 2. */
    public val isLegacyFile: Boolean get() = schemaVersion < 2

    /**
     * Overlays the profile's per-window show-features and appearance-style selection, matched by
     * window id, onto this workspace's window layouts. Returns this instance when nothing changes.
     */
    public fun withWindowOverridesFrom(profile: Profile): DeviceWorkspace {
        // If two profile windows share an id, associateBy keeps the last one.
        val profileWindows = profile.workspace.windows.associateBy { it.id }
        // Layout windows with no matching profile window pass through unchanged.
        val updated = workspaceLayout.windows.map { window ->
            val saved = profileWindows[window.workspaceWindowId] ?: return@map window
            // Only these four fields come from the profile. The window's own layout fields stay as
            // they are.
            window.copy(
                bibleShownFeatures = saved.bibleShownFeatures,
                appearanceStyleName = saved.appearanceStyleName,
                appearanceStyleAutoSelected = saved.appearanceStyleAutoSelected,
                inheritsCommonStyleColors = saved.inheritsCommonStyleColors,
            )
        }
        // Data class equality. An unchanged result returns the same instance rather than an equal
        // copy.
        return if (updated == workspaceLayout.windows) this
        else copy(workspaceLayout = workspaceLayout.copy(windows = updated))
    }

    /**
     * Reconciles the layout with the profile's current window ids. Returns this instance when
     * nothing changes.
     */
    public fun reconciledWith(profile: Profile): DeviceWorkspace {
        // Ids are passed in the profile's window order.
        val updated = workspaceLayout.reconciledWith(profile.workspace.windows.map { it.id })
        return if (updated == workspaceLayout) this else copy(workspaceLayout = updated)
    }

    /**
     * This workspace after adopting [template]: the template's layout reconciled with the profile's
     * windows, its settings and push id, then the profile's window overrides applied.
     */
    public fun adopting(
        template: DeviceSettingsTemplate,
        profile: Profile,
        now: String,
    ): DeviceWorkspace {
        // The template's layout is reconciled against the profile's current window ids, not the
        // ones in the template.
        val ids = profile.workspace.windows.map { it.id }
        // schemaVersion is forced to 2, so a legacy file stops being legacy once it adopts. A
        // template with a null pushId sets lastAdoptedPushId back to null. profileRef and
        // extensions are kept from this workspace.
        val adopted = copy(
            schemaVersion = 2,
            updatedAt = now,
            workspaceLayout = template.workspaceLayout.reconciledWith(ids),
            settings = template.settings,
            lastAdoptedPushId = template.pushId,
        )
        // Overrides are applied after adoption, so the profile's per-window features and styles
        // win over those in the template's layout.
        return adopted.withWindowOverridesFrom(profile)
    }
}
