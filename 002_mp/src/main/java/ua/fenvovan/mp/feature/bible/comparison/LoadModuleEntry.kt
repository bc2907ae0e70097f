/*
 * Loads one module's verses for a multi-module comparison under a shared concurrency limit, then
 * passes finished items on in load order rather than completion order. Many concurrent calls share
 * results, finished, nextToEmit, completedCount and collected, and every write to them happens
 * under emitMutex. Each call fills only its own index slot.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext

internal suspend fun loadModuleEntry(
    parallelism: Semaphore,
    loader: VersesInDifferentModulesLoader,
    abbreviation: String,
    infos: Map<String, BibleModuleInfo>,
    bookGroups: List<VersesInDifferentModulesRequest.BookVerseGroup>,
    request: VersesInDifferentModulesRequest,
    screenSettings: VersesSharingSettings,
    displayOptions: VersesInDifferentModulesLoader.DisplayOptions,
    strongNumberDisplay: BibleStrongNumberDisplayContext,
    emitMutex: Mutex,
    onProgress: (Float) -> Unit,
    results: Array<VersesInDifferentModulesItem?>,
    index: Int,
    finished: BooleanArray,
    nextToEmit: Ref.IntRef,
    loadOrder: List<String>,
    completedCount: Ref.IntRef,
    collected: MutableList<VersesInDifferentModulesItem>,
    onItem: suspend (VersesInDifferentModulesItem) -> Unit,
) {
    parallelism.withPermit {
        // Preparation runs inside the permit, so it counts against the same parallelism limit as
        // the load.
        loader.versificationCoordinator?.ensureModulesPrepared(listOf(abbreviation))
        val info = infos[abbreviation]
        val item = loader.loadItem(
            abbreviation = abbreviation,
            description = info?.description.orEmpty(),
            language = info?.language.orEmpty(),
            bookChapterVerses = bookGroups,
            request = request,
            settings = screenSettings,
            showingExplanations = displayOptions.showingExplanations,
            strongNumberDisplay = strongNumberDisplay,
        )
        val progress = emitMutex.withLock {
            results[index] = item
            finished[index] = true
            // Emit finished items in load order, stopping at the first one still loading.
            while (nextToEmit.element < loadOrder.size && finished[nextToEmit.element]) {
                val ready = results[nextToEmit.element]
                // A null item still marks its slot finished and advances nextToEmit, so it never
                // blocks later modules; it is just skipped.
                if (ready != null) {
                    collected += ready
                    // onItem runs under the lock, so items arrive one at a time, and a slow onItem
                    // delays other loads from recording.
                    onItem(ready)
                }
                nextToEmit.element++
            }
            // Counts completions, not emissions: with 4 modules, the third to finish gives 3 / 4 =
            // 0.75 whichever modules they were.
            completedCount.element++
            completedCount.element.toFloat() / loadOrder.size
        }
        // Reported after emitMutex is released, so the lock is not held during reporting.
        loader.reportProgress(onProgress, progress)
    }
}
