package ua.fenvovan.mp.domain.profile.workspace

import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.DeviceWorkspace
import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

/**
 * Helpers resolving which normalized scale percentage a surface renders with:
 * the study value (`contentScalePercentage`), the Notes value (falls back to
 * the study value when unset) and the interface value.
 */

/**
 * Pure helpers for workspace content scaling: study, notes and interface
 * percentages plus per-window Bible text scale.
 */
data class WorkspaceContentScale(
    val studyPercentage: Int = DEFAULT_PERCENTAGE,
    val notesPercentage: Int = DEFAULT_PERCENTAGE,
    val interfacePercentage: Int = DEFAULT_PERCENTAGE,
    val deviceWorkspace: DeviceWorkspace = DeviceWorkspace(profileRef = "", updatedAt = ""),
) {
    /**
     * Per-window Bible text density percentage (10–500), falling back to 100%.
     */
    fun resolvedBiblePercentage(windowId: String): Int {
        val layout = deviceWorkspace.workspaceLayout.windows
            .firstOrNull { it.workspaceWindowId == windowId }
        // A window with no layout entry falls back to 100.
        val raw = layout?.contentScalePercentage ?: DEFAULT_PERCENTAGE
        return normalizedPercentage(raw)
    }

    /** Same as [resolvedBiblePercentage]. */
    fun resolvedPercentage(windowId: String): Int = resolvedBiblePercentage(windowId)

    companion object {
        const val MIN_PERCENTAGE = 10
        const val MAX_PERCENTAGE = 500
        const val DEFAULT_PERCENTAGE = 100

        /** Default damping applied to pinch scale deltas. */
        const val PINCH_SCALE_SENSITIVITY = 0.4f

        // Zero or negative means unset and falls back to 100; other values clamp to 10–500, e.g. 7
        // → 10 and 800 → 500.
        fun normalizedPercentage(raw: Int): Int = when {
            raw <= 0 -> DEFAULT_PERCENTAGE
            raw < MIN_PERCENTAGE -> MIN_PERCENTAGE
            raw > MAX_PERCENTAGE -> MAX_PERCENTAGE
            else -> raw
        }

        /** Scale multiplier for a percentage. */
        fun multiplier(percentage: Int): Float = normalizedPercentage(percentage) / 100f

        fun dampedPinchScaleFactor(
            pinchScaleFactor: Float,
            sensitivity: Float = PINCH_SCALE_SENSITIVITY,
        ): Float {
            // Non-positive factors are invalid and 1 means no change; both yield the identity
            // factor.
            if (pinchScaleFactor <= 0f || pinchScaleFactor == 1f) return 1f
            val damped = sensitivity.coerceIn(0f, 1f)
            // Sensitivity shrinks the distance from 1: at 0.4, factor 2.0 gives 1.4 and factor 0.5
            // gives 0.8.
            return 1f + (pinchScaleFactor - 1f) * damped
        }

        fun percentageAfterPinch(
            currentPercentage: Int,
            pinchScaleFactor: Float,
        ): Int {
            val dampedFactor = dampedPinchScaleFactor(pinchScaleFactor)
            if (dampedFactor == 1f) {
                return normalizedPercentage(currentPercentage)
            }

            // Normalize first so an unset or out-of-range value scales from a valid base, e.g. 100
            // with factor 2.0 becomes 140.
            val current = normalizedPercentage(currentPercentage)
            return normalizedPercentage(
                (current * dampedFactor).roundToInt(),
            )
        }

        fun from(
            deviceAppState: DeviceAppState,
            deviceWorkspace: DeviceWorkspace,
        ): WorkspaceContentScale =
            WorkspaceContentScale(
                studyPercentage = deviceAppState.studyContentScalePercentage(),
                notesPercentage = deviceAppState.notesContentScalePercentage(),
                interfacePercentage = deviceAppState.interfaceScalePercentage(),
                deviceWorkspace = deviceWorkspace,
            )
    }
}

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
    val legacyStudy = extensions["legacy.fonts_scale_percentage"]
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
    val legacyInterface = extensions["legacy.interface_fonts_scale_percentage"]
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
