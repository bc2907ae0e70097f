/*
 * Loads verse text for each given item one at a time, then patches the texts into state items with
 * matching annotation ids.
 */
package ua.fenvovan.mp.feature.annotation

internal suspend fun AnnotationsViewModel.loadVerseTextsForItems(items: List<AnnotationsListItem>) {
    val texts = items.associate { item ->
        val annotation = item.annotation
        annotation.id to loadVerseText(annotation)
    }
    // The current state's items are patched, not the argument list; unmatched items stay
    // unchanged.
    updateState {
        it.copy(items = it.items.map { item ->
            texts[item.annotation.id]?.let { text -> item.copy(verseText = text) } ?: item
        })
    }
}
