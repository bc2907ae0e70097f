package ua.fenvovan.mp.domain.profile.workspace

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

/**
 * Helpers resolving which normalized scale percentage a surface renders with:
 * the study value (`contentScalePercentage`), the Notes value (falls back to
 * the study value when unset) and the interface value.
 */

fun DeviceAppState.studyContentScalePercentage(): Int =
    WorkspaceContentScale.normalizedPercentage(contentScalePercentage)

/**
 * A null Notes value falls back to the study value, so Notes follows study scaling until given its
 * own value.
 */
fun DeviceAppState.notesContentScalePercentage(): Int =
    WorkspaceContentScale.normalizedPercentage(notesContentScalePercentage ?: contentScalePercentage)

fun DeviceAppState.interfaceScalePercentage(): Int =
    WorkspaceContentScale.normalizedPercentage(interfaceScalePercentage)

/**
 * Migrates legacy scale settings stored in `extensions`: the study scale and the
 * interface scale are taken from their legacy values only while the current value
 * is still the default (100), and `notesContentScalePercentage` is seeded from the
 * study scale if not yet set. Already-set values are never touched.
 */
fun DeviceAppState.withLegacyContentScaleMigration(): DeviceAppState {
    // A missing or non-numeric legacy value yields null and leaves the current scale as is.
    val legacyStudy = (extensions["legacy.fonts_scale_percentage"] as String?)
        ?.toIntOrNull()
    var migrated = this
    // Only a still-default 100 is overwritten, so a scale the user has already set wins over the
    // legacy one.
    if (legacyStudy != null && contentScalePercentage == 100) {
        migrated = migrated.copy(
            contentScalePercentage =
                WorkspaceContentScale.normalizedPercentage(legacyStudy),
        )
    }
    val legacyInterface = (extensions["legacy.interface_fonts_scale_percentage"] as String?)
        ?.toIntOrNull()
    if (legacyInterface != null && interfaceScalePercentage == 100) {
        migrated = migrated.copy(
            interfaceScalePercentage =
                WorkspaceContentScale.normalizedPercentage(legacyInterface),
        )
    }
    // This runs after the study migration so that Notes is seeded from the migrated study scale,
    // not the pre-migration one.
    if (migrated.notesContentScalePercentage == null) {
        migrated = migrated.copy(
            notesContentScalePercentage = migrated.contentScalePercentage,
        )
    }
    return migrated
}

/**
 * Applies the legacy scale migration to the app state and seeds every window's
 * `contentScalePercentage` / `bibleShownFeatures` from the study scale and the
 * profile-level features when the window has none stored (`null`). The workspace
 * is only copied if any window changed.
 */
fun migrateBibleWindowSettingsSplit(
    deviceAppState: DeviceAppState,
    deviceWorkspace: DeviceWorkspace,
    profileShownFeatures: BibleShownFeatures,
): Pair<DeviceAppState, DeviceWorkspace> {
    val migratedAppState = deviceAppState.withLegacyContentScaleMigration()
    // Windows with no stored scale take this normalized, already-migrated study scale.
    val appStudyScale = migratedAppState.studyContentScalePercentage()
    val originalWindows = deviceWorkspace.workspaceLayout.windows
    val migratedWindows = originalWindows.map { window ->
        window.copy(
            contentScalePercentage = window.contentScalePercentage ?: appStudyScale,
            bibleShownFeatures = window.bibleShownFeatures ?: profileShownFeatures,
        )
    }
    // This relies on structural equality, so an unchanged layout returns the same workspace
    // instance instead of a copy.
    val layoutChanged = migratedWindows != originalWindows
    val nextStore = if (layoutChanged) {
        deviceWorkspace.copy(
            workspaceLayout = deviceWorkspace.workspaceLayout.copy(windows = migratedWindows),
        )
    } else {
        deviceWorkspace
    }
    return migratedAppState to nextStore
}
