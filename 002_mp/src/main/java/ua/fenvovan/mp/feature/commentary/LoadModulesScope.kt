/*
 * Loads commentary items for every module abbreviation concurrently and suspends until all have
 * finished. Each abbreviation gets its own async job, and the semaphore limits how many loads run
 * at once. A non-null item is appended to the shared list under itemsMutex, then a partial update
 * is emitted. A shared counter guarded by `completed` turns finished jobs into a progress
 * fraction.
 */
package ua.fenvovan.mp.feature.commentary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.style.AppearanceStyle

internal suspend fun CoroutineScope.loadModulesScope(
    moduleAbbreviations: List<String>,
    parallelism: Semaphore,
    loader: CommentaryForVerseLoader,
    bibleModule: String,
    current: BibleReference,
    bookAbbreviation: String,
    appearanceStyle: AppearanceStyle,
    useNightMode: Boolean,
    itemsMutex: Mutex,
    completed: Mutex,
    onProgress: (Float) -> Unit,
    items: MutableList<CommentaryForVerseItem>,
    emitMutex: Mutex,
    onUpdate: suspend (CommentaryForVerseLoaded) -> Unit,
    completedCount: Ref.IntRef,
) = moduleAbbreviations.map { abbreviation ->
    async {
        parallelism.withPermit {
            // Throws if the scope was cancelled while this job waited for a permit, so no new load
            // starts after cancellation.
            ensureActive()
            loader.loadModuleItem(
                abbreviation, bibleModule, current, bookAbbreviation, appearanceStyle, useNightMode
            )?.let { item ->
                itemsMutex.withLock { items += item }
                // Runs after the append, so the partial update includes this item.
                loader.emitPartial(emitMutex, bibleModule, current, bookAbbreviation, itemsMutex, items, onUpdate)
            }
            // The counter is updated under the lock; the callback runs outside it.
            val progress = completed.withLock {
                // Modules that return null still count, so progress reaches 1 once all finish; for
                // example, the third of four gives 0.75.
                completedCount.element++
                completedCount.element.toFloat() / moduleAbbreviations.size
            }
            onProgress(progress)
        }
    }
}.awaitAll()
