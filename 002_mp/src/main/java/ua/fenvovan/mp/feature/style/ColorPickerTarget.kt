package ua.fenvovan.mp.feature.style

/**
 * Private, so only code in this file can name these targets.
 */
private enum class ColorPickerTarget {
    SEED,
    NIGHT,
}
