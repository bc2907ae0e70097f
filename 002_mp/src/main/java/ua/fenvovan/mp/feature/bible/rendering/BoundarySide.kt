package ua.fenvovan.mp.feature.bible.rendering

/**
 * File-private, so only code in this file can use these sides.
 */
private enum class BoundarySide { LEFT, RIGHT }
