/*
 * Groups the window control buttons and trailing actions shown in one overflow strip row.
 */
package ua.fenvovan.mp.common.ui.control

internal data class OverflowStripRowContent(
    val buttons: List<WindowControlButtonDescriptor>,
    val trailingActions: List<WindowControlStripTrailingAction>,
)
