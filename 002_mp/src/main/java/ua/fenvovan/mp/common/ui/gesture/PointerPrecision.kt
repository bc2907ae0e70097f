package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.ui.input.pointer.PointerType

/**
 * True for a mouse pointer, unless the primary pointer is reported as coarse.
 */
fun isPrecisePointingDevice(
    pointerType: PointerType,
    primaryPointerIsCoarse: Boolean = false,
): Boolean {
    // Touch, stylus and unknown pointers always count as imprecise.
    return pointerType == PointerType.Mouse && !primaryPointerIsCoarse
}
