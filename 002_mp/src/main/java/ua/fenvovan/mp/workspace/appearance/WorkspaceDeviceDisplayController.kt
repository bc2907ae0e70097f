/*
 * Applies device-level display settings to the shared workspace state and saves them: appearance
 * mode, orientation lock, long-touch tips, wide-window text width, the find panel position and the
 * content scale percentages. Most handlers read a snapshot from the store's state flow and return
 * early when the needed part is null. They then build a copied value, save it through the
 * persistence layer and write it back into the flow. The panel-position, study, notes and
 * interface handlers leave both saving and the state update to persistence.updateDeviceAppState.
 * The content scale dialog is pushed onto and dismissed from the workspace's overlay stack.
 */
package ua.fenvovan.mp.workspace.appearance

import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.bible.withWindowBibleSettings
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.domain.profile.persistence.SettingsSaveUrgency
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleFocus
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlayController
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlaySingletonType

class WorkspaceDeviceDisplayController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
) {
    private val stateFlow = store.stateFlow
    /**
     * This is a getter, so workspace.overlays is read on each use rather than captured when the
     * controller is built.
     */
    private val overlays: WorkspaceOverlayController get() = workspace.overlays

    fun onToggleNightMode() {
        // A null deviceAppState means device settings are not available, so the toggle does
        // nothing.
        val state = stateFlow.value.deviceAppState ?: return
        val nextMode =
            when (state.appearanceMode) {
                AppearanceMode.NIGHT -> AppearanceMode.DAY
                AppearanceMode.DAY, AppearanceMode.SYSTEM -> AppearanceMode.NIGHT
            }
        updateAppearanceMode(appState = state, nextMode = nextMode)
    }

    fun onFollowSystemDarkModeChanged(
        follow: Boolean,
        systemIsNight: Boolean,
    ) {
        val state = stateFlow.value.deviceAppState ?: return
        val nextMode =
            when {
                follow -> AppearanceMode.SYSTEM
                systemIsNight -> AppearanceMode.NIGHT
                else -> AppearanceMode.DAY
            }
        updateAppearanceMode(appState = state, nextMode = nextMode)
    }

    private fun updateAppearanceMode(
        appState: DeviceAppState,
        nextMode: AppearanceMode,
    ) {
        // An unchanged mode causes no save and no flow emission.
        if (nextMode == appState.appearanceMode) return
        val nextAppState = appState.copy(appearanceMode = nextMode)
        persistence.profileSettingsWriter.saveDeviceAppState(
            "device/app.device.json",
            nextAppState,
            urgency = SettingsSaveUrgency.DEFERRED,
        )
        // The top-level appearanceMode and the copy inside deviceAppState are replaced in one
        // update so readers see them agree.
        stateFlow.update { current ->
            current.copy(appearanceMode = nextMode, deviceAppState = nextAppState)
        }
    }

    fun onScreenOrientationLockSelected(lock: ScreenOrientationLock) {
        val state = stateFlow.value.deviceAppState ?: return
        // afterSelecting derives the resulting lock from the current lock and the chosen one. The
        // early return below skips saving when that result equals the current lock.
        val nextLock = state.screenOrientationLock.afterSelecting(lock)
        if (nextLock == state.screenOrientationLock) return
        val nextAppState = state.copy(screenOrientationLock = nextLock)
        persistence.profileSettingsWriter.saveDeviceAppState(
            "device/app.device.json",
            nextAppState,
            urgency = SettingsSaveUrgency.DEFERRED,
        )
        // The new deviceAppState is the value built from the snapshot read at entry, not one
        // derived from current.deviceAppState.
        stateFlow.update { current -> current.copy(deviceAppState = nextAppState) }
    }

    fun onTipOnLongTouchChanged(enabled: Boolean) {
        val state = stateFlow.value.deviceAppState ?: return
        // Setting the same value again does nothing.
        if (state.tipOnLongTouch == enabled) return
        val nextAppState = state.copy(tipOnLongTouch = enabled)
        persistence.profileSettingsWriter.saveDeviceAppState(
            "device/app.device.json",
            nextAppState,
            urgency = SettingsSaveUrgency.DEFERRED,
        )
        stateFlow.update { current -> current.copy(deviceAppState = nextAppState) }
    }

    /**
     * There is no equality check or range check here, so every call saves and emits the width
     * exactly as given.
     */
    fun onWideWindowTextContentMaxWidthChanged(maxWidthDp: Float) {
        val state = stateFlow.value.deviceAppState ?: return
        val nextAppState = state.copy(wideWindowTextContentMaxWidthDp = maxWidthDp)
        persistence.profileSettingsWriter.saveDeviceAppState(
            "device/app.device.json",
            nextAppState,
            urgency = SettingsSaveUrgency.DEFERRED,
        )
        stateFlow.update { current -> current.copy(deviceAppState = nextAppState) }
    }

    fun onFindInBibleBookPanelPositionChanged(position: FindInBibleBookPanelRelativePosition) {
        // This handler does no null check of its own and does not read the flow. The update
        // function receives the current device state.
        persistence.updateDeviceAppState { current ->
            current.copy(findInBibleBookPanelPosition = position)
        }
    }

    fun onOpenWorkspaceContentScaleDialog(
        windowId: String,
        focus: WorkspaceContentScaleFocus = WorkspaceContentScaleFocus.BIBLE,
    ) {
        // The focus defaults to BIBLE when the caller does not pass one.
        overlays.pushOverlay(
            WorkspaceOverlay.WorkspaceContentScale(windowId = windowId, focus = focus),
        )
    }

    fun onWorkspaceContentScaleDialogCommitted(
        windowId: String,
        biblePercentage: Int?,
        studyPercentage: Int,
        notesPercentage: Int,
        interfacePercentage: Int,
    ) {
        // A null Bible percentage leaves that window's Bible scale untouched. The study, notes and
        // interface scales are always applied, each with its own save, before the dialog closes.
        if (biblePercentage != null) {
            onWorkspaceBibleContentScaleChanged(windowId, biblePercentage)
        }
        onWorkspaceStudyContentScaleChanged(studyPercentage)
        onWorkspaceNotesContentScaleChanged(notesPercentage)
        onWorkspaceInterfaceScaleChanged(interfacePercentage)
        // Dismisses by singleton type, so the dialog is identified without needing the windowId.
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.WorkspaceContentScale)
    }

    fun onCloseWorkspaceContentScaleDialog() {
        overlays.dismissOverlayOfType(WorkspaceOverlaySingletonType.WorkspaceContentScale)
    }

    fun onWorkspaceBibleContentScaleCommitted(
        windowId: String,
        percentage: Int,
    ) {
        onWorkspaceBibleContentScaleChanged(windowId, percentage)
    }

    fun onWorkspaceBibleContentScaleChanged(
        windowId: String,
        percentage: Int,
    ) {
        // Normalization runs before the session check. The stored value is the normalized result,
        // not the raw percentage.
        val normalizedPercentage = WorkspaceContentScale.normalizedPercentage(percentage)
        // Without a profile session there is no device workspace to change, so nothing is saved.
        val session = stateFlow.value.profileSession ?: return
        val nextLocalProfile =
            session.deviceWorkspace.withWindowBibleSettings(
                windowId = windowId,
                contentScalePercentage = normalizedPercentage,
            )
        // The device workspace is persisted first. The flow then receives a session copy built
        // from the entry snapshot with only deviceWorkspace replaced.
        persistence.persistDeviceProfileState(nextLocalProfile)
        stateFlow.update { current ->
            current.copy(
                profileSession =
                    session.copy(
                        deviceWorkspace = nextLocalProfile,
                    ),
            )
        }
    }

    fun onWorkspaceStudyContentScaleCommitted(percentage: Int) {
        onWorkspaceStudyContentScaleChanged(percentage)
    }

    fun onWorkspaceStudyContentScaleChanged(percentage: Int) {
        val normalizedPercentage = WorkspaceContentScale.normalizedPercentage(percentage)
        // The study scale is written to the contentScalePercentage field of the device app state.
        persistence.updateDeviceAppState { current ->
            current.copy(contentScalePercentage = normalizedPercentage)
        }
    }

    fun onWorkspaceNotesContentScaleCommitted(percentage: Int) {
        onWorkspaceNotesContentScaleChanged(percentage)
    }

    fun onWorkspaceNotesContentScaleChanged(percentage: Int) {
        val normalizedPercentage = WorkspaceContentScale.normalizedPercentage(percentage)
        persistence.updateDeviceAppState { current ->
            current.copy(notesContentScalePercentage = normalizedPercentage)
        }
    }

    fun onWorkspaceInterfaceScaleCommitted(percentage: Int) {
        onWorkspaceInterfaceScaleChanged(percentage)
    }

    fun onWorkspaceInterfaceScaleChanged(percentage: Int) {
        val normalizedPercentage = WorkspaceContentScale.normalizedPercentage(percentage)
        persistence.updateDeviceAppState { current ->
            current.copy(interfaceScalePercentage = normalizedPercentage)
        }
    }

    /**
     * Forwards to the per-window Bible scale path, with the same normalization and the same
     * null-session early return.
     */
    fun onWorkspaceContentScaleCommitted(
        windowId: String,
        percentage: Int,
    ) {
        onWorkspaceBibleContentScaleCommitted(windowId, percentage)
    }

    // applyToAllWindows is ignored; only the given window's Bible scale changes.
    fun onWorkspaceContentScaleChanged(
        windowId: String,
        percentage: Int,
        @Suppress("UNUSED_PARAMETER") applyToAllWindows: Boolean = false,
    ) {
        onWorkspaceBibleContentScaleChanged(windowId, percentage)
    }
}
