/*
 * Fans out one coroutine per module abbreviation and gathers their outcomes in loadOrder order as
 * the function's return value. Every task receives the same results array, finished flags,
 * nextToEmit and completedCount references, collected list, emitMutex and parallelism semaphore,
 * so this mutable state is shared across all concurrent loads. awaitAll throws when any task fails
 * instead of returning partial results.
 */
package ua.fenvovan.mp.feature.bible.comparison

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.strong.BibleStrongNumberDisplayContext

// Starts loading every module of loadOrder concurrently and waits until all of them are done.
internal suspend fun CoroutineScope.loadVersesInModules(
    loadOrder: List<String>,
    parallelism: Semaphore,
    loader: VersesInDifferentModulesLoader,
    infos: Map<String, BibleModuleInfo>,
    bookGroups: List<VersesInDifferentModulesRequest.BookVerseGroup>,
    request: VersesInDifferentModulesRequest,
    screenSettings: VersesSharingSettings,
    displayOptions: VersesInDifferentModulesLoader.DisplayOptions,
    strongNumberDisplay: BibleStrongNumberDisplayContext,
    emitMutex: Mutex, onProgress: (progress: Float) -> Unit,
    results: Array<VersesInDifferentModulesItem>,
    finished: BooleanArray, nextToEmit: Ref.IntRef, completedCount: Ref.IntRef,
    collected: MutableList<VersesInDifferentModulesItem>,
    onItem: suspend (VersesInDifferentModulesItem) -> Unit
) = loadOrder.mapIndexed { index, abbreviation ->
    async {
        // The index ties each task to its position in loadOrder. For example, the third
        // abbreviation gets index 2, so its slot in results and finished matches its place in the
        // requested order.
        loadVerseGroup(
            parallelism, loader, abbreviation, infos, bookGroups, request, screenSettings, displayOptions, strongNumberDisplay, emitMutex, onProgress,
            results, index, finished, nextToEmit, loadOrder, completedCount, collected, onItem,
        )
    }
}.awaitAll()
