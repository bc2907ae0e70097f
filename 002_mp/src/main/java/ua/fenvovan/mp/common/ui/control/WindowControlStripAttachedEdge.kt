/*
 * Edge, top or bottom, that the control strip attaches to.
 */
package ua.fenvovan.mp.common.ui.control

enum class WindowControlStripAttachedEdge {
    Top,
    Bottom,
}
