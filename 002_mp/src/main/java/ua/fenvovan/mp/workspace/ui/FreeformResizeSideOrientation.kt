/*
 * Two resize side orientations, private and visible only in this file.
 */
package ua.fenvovan.mp.workspace.ui

private enum class FreeformResizeSideOrientation {
    HORIZONTAL,
    VERTICAL,
}
