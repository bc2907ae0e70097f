package ua.fenvovan.mp.common.ui.dialog

// Slots of the task-dialog panel layout.
private enum class TaskDialogPanelSlot {
    WIDTH_PROBE,
    CONTENT,
}
