/*
 * Defines four constants with no data or behavior of their own.
 */
package ua.fenvovan.mp.feature.bible.navigation

enum class NavigationHistoryPopupAction {
    CLEAR,
    COPY,
    LAST_CROSS_REFERENCES,
    LAST_STRONG_USAGE,
}
