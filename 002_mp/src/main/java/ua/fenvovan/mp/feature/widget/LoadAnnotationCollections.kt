/*
 * Builds the case-insensitively sorted list of annotation collection ids for widget settings,
 * first trying to create the selected collection.
 */
package ua.fenvovan.mp.feature.widget

import kotlinx.coroutines.flow.update

internal class LoadAnnotationCollections(
    private val selectedCollectionId: String,
    private val viewModel: WidgetSettingsViewModel,
) {

    suspend fun run() {
        val selected = selectedCollectionId.trim().ifEmpty { "bookmarks" }
        // A failure to create it is ignored, and the listing still runs.
        kotlin.runCatching {
            viewModel.annotationCollectionRepository.ensureCollection(selected, viewModel.nowIso())
        }
        val ids = viewModel.annotationCollectionRepository.listCollectionIds()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
            .toMutableList()
        // The case-insensitive check keeps "Bookmarks" from being added beside an existing
        // "bookmarks", and the list is sorted again after the append.
        if (ids.none { it.equals(selected, ignoreCase = true) }) ids += selected
        val sorted = ids.sortedWith(String.CASE_INSENSITIVE_ORDER)
        viewModel.stateFlow.update { it.copy(annotationCollectionIds = sorted) }
    }
}
