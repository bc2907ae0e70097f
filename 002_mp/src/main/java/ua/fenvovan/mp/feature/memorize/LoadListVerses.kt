/*
 * Loads verses for each given item in turn. It then writes them into the current state in one
 * update, matching by passage id. Items that are not loaded stay unchanged.
 */
package ua.fenvovan.mp.feature.memorize

import kotlinx.coroutines.flow.update

internal suspend fun MemorizeViewModel.loadListVerses(missing: List<MemorizeListItem>) {
    val versesById = missing.associate { item ->
        item.passage.id to loadPassageVerses(item.passage)
    }
    // The update maps over the latest items, so items removed while loading are skipped. If ids
    // repeat, the last load wins.
    stateFlow.update { state ->
        state.copy(
            items = state.items.map { item ->
                versesById[item.passage.id]?.let { verses -> item.copy(verses = verses) } ?: item
            },
        )
    }
}
