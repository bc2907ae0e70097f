package ua.fenvovan.mp.feature.bible.comparison

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.profile.ProfilePrefs

/**
 * One scheduled per-module load: holds the shared load inputs/outputs and runs under the parallelism
 * [parallelism].
 */
private class ModuleLoadAction(
    private val parallelism: Semaphore,
    private val loader: VersesInDifferentModulesLoader,
    private val abbreviation: String,
    private val infos: Map<String, BibleModuleInfo>,
    private val bookGroups: List<VersesInDifferentModulesRequest.BookVerseGroup>,
    private val request: VersesInDifferentModulesRequest,
    private val screenSettings: VersesSharingSettings,
    private val profilePrefs: ProfilePrefs,
    private val emitMutex: Mutex,
    private val onProgress: (Float) -> Unit,
    private val results: Array<VersesInDifferentModulesItem?>,
    private val index: Int,
    private val finished: BooleanArray,
    private val nextToEmit: Ref.IntRef,
    private val loadOrder: List<String>,
    private val completedCount: Ref.IntRef,
    private val collected: MutableList<VersesInDifferentModulesItem>,
    private val onItem: suspend (VersesInDifferentModulesItem) -> Unit,
) {
    suspend fun execute() {
        // The permit covers preparation and loading, so concurrent loads never exceed the
        // semaphore's permits.
        parallelism.withPermit {
            // Make sure the module's versification is prepared before its verses are loaded.
            loader.versificationCoordinator?.ensureModulesPrepared(listOf(abbreviation))
            // A module without info still loads, with an empty description and language.
            val moduleInfo = infos[abbreviation]
            val item = loader.loadItem(
                abbreviation,
                moduleInfo?.description.orEmpty(),
                moduleInfo?.language.orEmpty(),
                bookGroups,
                request,
                screenSettings,
                VersesInDifferentModulesLoader.showingExplanations(profilePrefs),
            )
            // Completion is concurrent, but the callback must be in input order: park this result
            // in its slot, and if its turn has come, drain every consecutively-ready slot to the
            // caller.
            val fraction = emitMutex.withLock {
                results[index] = item
                finished[index] = true
                // The drain stops at the first unfinished slot, so results that finish later wait
                // there until every earlier module is done.
                while (nextToEmit.element < loadOrder.size && finished[nextToEmit.element]) {
                    val inOrder = results[nextToEmit.element]
                    // A null result still advances the cursor, so a module that yields nothing
                    // never blocks the ones after it.
                    if (inOrder != null) {
                        collected += inOrder
                        // onItem runs while emitMutex is held, so a slow item callback delays
                        // every other module's completion.
                        onItem(inOrder)
                    }
                    nextToEmit.element += 1
                }
                completedCount.element += 1
                // Progress counts completions, not emitted items: with 3 of 4 modules done it
                // reports 0.75 even if nothing has been emitted yet.
                completedCount.element.toFloat() / loadOrder.size
            }
            // Reported outside the mutex, so a slow progress callback doesn't hold up the other modules.
            loader.reportProgress(onProgress, fraction)
        }
    }
}
