/*
 * Internal two-valued enum that tells a left side from a right side.
 */
package ua.fenvovan.mp.feature.bible.rendering

internal enum class BoundarySide { LEFT, RIGHT }
