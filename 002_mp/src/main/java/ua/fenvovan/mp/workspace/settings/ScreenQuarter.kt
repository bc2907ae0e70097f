/*
 * Names the four screen quarters, each by horizontal then vertical side.
 */
package ua.fenvovan.mp.workspace.settings

enum class ScreenQuarter {
    LEFT_TOP,
    RIGHT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM,
}
