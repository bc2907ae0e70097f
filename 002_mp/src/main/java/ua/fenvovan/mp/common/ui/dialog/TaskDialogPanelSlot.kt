package ua.fenvovan.mp.common.ui.dialog

// Slots of the task-dialog panel layout.
internal enum class TaskDialogPanelSlot {
    WIDTH_PROBE,
    CONTENT,
}
