/*
 * Loads one annotation collection for widget settings, keeps it on the view model, corrects the
 * stored category id against that collection's categories, then publishes the categories and
 * annotation count to the state flow.
 */
package ua.fenvovan.mp.feature.widget

import kotlinx.coroutines.flow.update

internal class LoadAnnotationCategories(
    private val collectionId: String,
    private val viewModel: WidgetSettingsViewModel,
) {

    suspend fun run() {
        val id = collectionId.trim().ifEmpty { "bookmarks" }
        // If ensureCollection throws, collection is null, so the state gets no categories and a
        // count of zero.
        val collection = kotlin.runCatching {
            viewModel.annotationCollectionRepository.ensureCollection(id, viewModel.nowIso())
        }.getOrNull()
        viewModel.loadedCollection = collection
        val categories = collection?.categories.orEmpty()
        val stored = viewModel.stateFlow.value.instance.annotationCategoryId
        val adjusted = viewModel.resolveStoredCategoryId(stored, categories)
        // The instance is only rewritten when resolution changed the id.
        if (adjusted != stored) {
            viewModel.updateInstance { it.copy(annotationCategoryId = adjusted) }
        }
        viewModel.stateFlow.update {
            it.copy(
                annotationCategories = categories,
                totalAnnotationCount = collection?.annotations?.size ?: 0,
            )
        }
    }
}
