/*
 * Lists the three ways a remark edit can be started.
 */
package ua.fenvovan.mp.domain.profile.bible

enum class BibleRemarkEditingStartMode {
    LONG_TOUCH,
    DOUBLE_TAP,
    MENU_ONLY,
}
