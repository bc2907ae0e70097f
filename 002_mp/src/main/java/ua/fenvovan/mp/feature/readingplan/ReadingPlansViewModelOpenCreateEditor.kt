/*
 * Fills a newly opened create editor: loads book infos first, then refreshes its stats.
 */
package ua.fenvovan.mp.feature.readingplan

internal suspend fun ReadingPlansViewModel.openCreateEditor() {
    loadEditorBookInfos()
    refreshEditorStats()
}
