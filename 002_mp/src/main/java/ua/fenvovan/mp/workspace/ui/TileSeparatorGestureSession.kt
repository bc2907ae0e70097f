/*
 * Holds two mutable flags, pressed and dragging, both starting false.
 */
package ua.fenvovan.mp.workspace.ui

internal class TileSeparatorGestureSession {
    var pressed: Boolean = false
    var dragging: Boolean = false
}
