/*
 * Names which color a shared picker edits, SEED or NIGHT.
 */
package ua.fenvovan.mp.feature.style

internal enum class ColorPickerTarget {
    SEED,
    NIGHT,
}
