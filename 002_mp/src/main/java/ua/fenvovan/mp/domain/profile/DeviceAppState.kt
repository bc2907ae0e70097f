package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults
import ua.fenvovan.mp.domain.style.AppearanceStyleEditView
import ua.fenvovan.mp.domain.sync.SyncDirection
import ua.fenvovan.mp.domain.widget.WidgetDeviceContent

/**
 * Device-level app state that names the active profile by path rather than holding it. Every field
 * except updatedAt has a default, so a new instance needs only a timestamp. kind and schemaVersion
 * default to the values that tag this document type. As a data class, equality compares every
 * field, including the shortcut and style maps, and copy() is how one setting changes.
 */
data class DeviceAppState(
    val kind: String = "fenvovan.app.device",
    val schemaVersion: Int = 1,
    val updatedAt: String,
    val activeProfilePath: String = "user/profiles/default.profile.json",
    val appearanceMode: AppearanceMode = AppearanceMode.SYSTEM,
    val screenOrientationLock: ScreenOrientationLock = ScreenOrientationLock.SYSTEM,
    val tipOnLongTouch: Boolean = false,
    val automaticScreenOff: AutomaticScreenOff = AutomaticScreenOff.DEFAULT,
    val bootstrapCloudProvider: String? = null,
    val cloudSyncDirection: SyncDirection = SyncDirection.TWO_WAY,
    val cloudSyncPaused: Boolean = false,
    /**
     * Wide-window Bible reader: maximum text content width. Null means the default.
     */
    val wideWindowTextContentMaxWidthDp: Float? = null,
    /**
     * Content text scale as an integer percentage; default 100.
     */
    val contentScalePercentage: Int = 100,
    /**
     * Scale for notes chapter content.
     */
    val notesContentScalePercentage: Int? = null,
    /**
     * Interface text scale as an integer percentage; default 100.
     */
    val interfaceScalePercentage: Int = 100,
    /**
     * Find in Bible book panel position in a resizable window.
     */
    val findInBibleBookPanelPosition: FindInBibleBookPanelRelativePosition? = null,
    /**
     * Per-action shortcut preferences.
     */
    val actionShortcuts: Map<FrequentAction, List<String>> = FrequentActionDefaults.map,
    /**
     * Appearance style edit view per theme key.
     */
    val appearanceStyleEditViews: Map<String, AppearanceStyleEditView> = emptyMap(),
    /** Widget content preferences. */
    val widgets: WidgetDeviceContent = WidgetDeviceContent(),
    val extensions: Map<String, String> = emptyMap(),
)
