/*
 * Flags for which edges a resize starts from and whether it is limited to one axis; all default to
 * false.
 */
package ua.fenvovan.mp.workspace.ui

internal data class FreeformResizeAnchors(
    val fromLeft: Boolean = false,
    val fromTop: Boolean = false,
    val horizontalOnly: Boolean = false,
    val verticalOnly: Boolean = false,
)
