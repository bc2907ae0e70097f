/*
 * Enumerates the two trailing actions a quick-selection result may carry.
 */
package ua.fenvovan.mp.domain.module

enum class WindowModuleQuickSelectionTrailingAction {
    SHOW_ALL_DOWNLOADED,
    DOWNLOAD_MORE
}
