package ua.fenvovan.mp.workspace.overlay

import ua.fenvovan.mp.domain.module.ModuleKind

/** Whether any live entry's kind maps to [type]. */
fun List<WorkspaceOverlayEntry>.hasOverlay(type: WorkspaceOverlaySingletonType): Boolean =
  any { it.overlay.singletonType() == type }

/** The live entry for [type] (last wins), or null. */
fun List<WorkspaceOverlayEntry>.entryOf(type: WorkspaceOverlaySingletonType): WorkspaceOverlayEntry? =
  lastOrNull { it.overlay.singletonType() == type }

/** windowId from the live content-scale entry, or null if the sheet isn't open. */
fun List<WorkspaceOverlayEntry>.contentScaleWindowId(): String? =
  (lastOrNull { it.overlay is WorkspaceOverlay.WorkspaceContentScale }?.overlay
      as? WorkspaceOverlay.WorkspaceContentScale)?.windowId

/** windowId from the live style-selection entry, or null if the dialog isn't open. */
fun List<WorkspaceOverlayEntry>.styleSelectionWindowId(): String? =
  (lastOrNull { it.overlay is WorkspaceOverlay.StyleSelection }?.overlay
      as? WorkspaceOverlay.StyleSelection)?.windowId

/** windowId from the live module-selection entry, or null if the picker isn't open. */
fun List<WorkspaceOverlayEntry>.moduleSelectionWindowId(): String? =
  (lastOrNull { it.overlay is WorkspaceOverlay.ModuleSelection }?.overlay
      as? WorkspaceOverlay.ModuleSelection)?.windowId

/** Module kind of the live module-selection entry, or null if the picker isn't open. */
fun List<WorkspaceOverlayEntry>.moduleSelectionKind(): ModuleKind? =
  (lastOrNull { it.overlay is WorkspaceOverlay.ModuleSelection }?.overlay
      as? WorkspaceOverlay.ModuleSelection)?.kind

/** windowId from the live position-selection entry, or null. */
fun List<WorkspaceOverlayEntry>.positionSelectionWindowId(): String? =
  (lastOrNull { it.overlay is WorkspaceOverlay.PositionSelection }?.overlay
      as? WorkspaceOverlay.PositionSelection)?.windowId

/** windowId from the live position-entry entry, or null. */
fun List<WorkspaceOverlayEntry>.positionEntryWindowId(): String? =
  (lastOrNull { it.overlay is WorkspaceOverlay.PositionEntry }?.overlay
      as? WorkspaceOverlay.PositionEntry)?.windowId

/** Topic from the live Strong's-usage entry, or null if not open. */
fun List<WorkspaceOverlayEntry>.strongNumberUsageTopic(): String? =
  (lastOrNull { it.overlay is WorkspaceOverlay.StrongNumberUsage }?.overlay
      as? WorkspaceOverlay.StrongNumberUsage)?.topic

/** The live appearance-style payload, or null. */
fun List<WorkspaceOverlayEntry>.appearanceStylePayload(): WorkspaceOverlay.AppearanceStyle? =
  lastOrNull { it.overlay is WorkspaceOverlay.AppearanceStyle }?.overlay
    /**
     * The cast always succeeds when an entry matched, since the filter checked the same type. A
     * null from lastOrNull passes through the safe cast as null.
     */
    as? WorkspaceOverlay.AppearanceStyle

/** The live module-management payload, or null. */
fun List<WorkspaceOverlayEntry>.moduleManagementPayload(): WorkspaceOverlay.ModuleManagement? =
  lastOrNull { it.overlay is WorkspaceOverlay.ModuleManagement }?.overlay
    /**
     * As above, the cast only yields null when no module-management entry is live. With several
     * such entries, which push can leave under a narrower replace set, the newest one wins.
     */
    as? WorkspaceOverlay.ModuleManagement
