package ua.fenvovan.mp.feature.bible.comparison

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.profile.ProfilePrefs

// Scoped state for one loadModules call: the input maps plus the mutable collection state
// shared by the per-module tasks, which are started in load order and awaited together.
private class VersesInDifferentModulesLoaderLoadModulesLambda(
    private val loadOrder: List<String>,
    private val parallelism: Semaphore,
    private val loader: VersesInDifferentModulesLoader,
    private val infos: Map<String, BibleModuleInfo>,
    private val bookGroups: List<VersesInDifferentModulesRequest.BookVerseGroup>,
    private val request: VersesInDifferentModulesRequest,
    private val screenSettings: VersesSharingSettings,
    private val profilePrefs: ProfilePrefs,
    private val emitMutex: Mutex,
    private val onProgress: (Float) -> Unit,
    private val results: Array<VersesInDifferentModulesItem>,
    private val finished: BooleanArray,
    private val nextToEmit: Ref.IntRef,
    private val completedCount: Ref.IntRef,
    private val collected: MutableList<VersesInDifferentModulesItem>,
    private val onItem: suspend (VersesInDifferentModulesItem) -> Unit,
) {
    /**
     * Returns one Unit per module once every task is done. Load failures become placeholders, but
     * an exception thrown by onItem or onProgress still propagates through awaitAll.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Unit> = loadOrder.mapIndexed { ordinal, abbr ->
        scope.async {
            // All tasks start at once, but only as many as the semaphore has permits load at a
            // time. A permit stays held through the emission below.
            parallelism.withPermit {
                // One failing module must not drop the other modules' results: isolate failures.
                val module = infos[abbr]
                val item = if (module == null) {
                    // Unknown module: emit an empty placeholder.
                    VersesInDifferentModulesItem(
                        abbreviation = abbr,
                        moduleName = abbr,
                        shortModuleName = abbr,
                        verses = emptyList(),
                    )
                } else {
                    try {
                        loader.loadModuleVerses(
                            module = module,
                            bookGroups = bookGroups,
                            request = request,
                            includeFormattingTagsInPreview = screenSettings.includeFormattingTagsInPreview,
                            manualSkipResultsTagFilterOnRefLookup = profilePrefs.manualSkipResultsTagFilterOnRefLookup,
                        )
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (throwable: Throwable) {
                        // The fallback keeps the module's names, so the observer can still show
                        // which module came back without verses.
                        VersesInDifferentModulesItem(
                            abbreviation = module.abbreviation,
                            moduleName = module.name,
                            shortModuleName = module.shortName,
                            verses = emptyList(),
                        )
                    }
                }
                // Results and counters are changed only under this lock, and onItem runs while
                // holding it, so a slow observer delays every other task's hand-off.
                emitMutex.withLock {
                    // Slots follow the loadOrder position, not completion order. With three
                    // modules, if the third finishes first nothing is emitted; when the first and
                    // second finish, all three flush in order.
                    results[ordinal] = item
                    finished[ordinal] = true
                    // Flush the now-contiguous prefix in load order, so the observer never sees
                    // item N+1 while N is still in flight. Every emission is also collected.
                    while (nextToEmit.element < results.size && finished[nextToEmit.element]) {
                        val emitted = results[nextToEmit.element]
                        collected.add(emitted)
                        onItem(emitted)
                        nextToEmit.element++
                    }
                    // Report the fraction of finished modules, clamped to 1.0.
                    completedCount.element++
                    onProgress((completedCount.element.toFloat() / loadOrder.size.toFloat()).coerceIn(0f, 1f))
                }
            }
        }
    }.awaitAll()
}
