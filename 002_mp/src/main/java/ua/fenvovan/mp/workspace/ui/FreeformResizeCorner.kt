/*
 * Names the four window corners; private, so visible only in this file.
 */
package ua.fenvovan.mp.workspace.ui

private enum class FreeformResizeCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
