/*
 * Names the five menus a Bible window's chrome tells apart.
 */
package ua.fenvovan.mp.feature.bible.window

internal enum class BibleWindowChromeMenu {
    CONTROL_OVERFLOW,
    FEATURES,
    STATUS,
    WINDOW_TYPE,
    FIND,
}
