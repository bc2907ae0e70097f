/*
 * Loads one cross-references module's references for the current verse and merges them into a list
 * shared by concurrent loads of other modules. The merged list and the versification map are
 * changed only under mergeMutex, and the completed count only under the completed mutex. Each call
 * merges first, then waits for Bible preparation, then emits a rebuilt view from the merged list,
 * and finally reports progress.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.crossreference.CrossReference
import ua.fenvovan.mp.domain.crossreference.addIfMissingOrMoreVoted
import ua.fenvovan.mp.domain.crossreference.removeRedundantCrossReferences
import ua.fenvovan.mp.domain.crossreference.sortCrossReferences
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

private suspend fun CoroutineScope.loadCrossReferencesVerseBlock(
    parallelism: Semaphore,
    loader: CrossReferencesForVerseLoader,
    abbreviation: String,
    mergeMutex: Mutex,
    biblePrep: Deferred<Unit>,
    completed: Mutex,
    onProgress: (Float) -> Unit,
    currentVersification: CurrentVersification,
    current: BibleReference,
    versificationIdByAbbreviation: MutableMap<String, String>,
    allowedBookNumbers: Set<Int>?,
    merged: MutableList<CrossReference>,
    sortedByRelevance: Boolean,
    bibleModule: String,
    emitMutex: Mutex,
    bookAbbreviationByNumber: Ref.ObjectRef<Map<Int, String>?>,
    plainTexts: Map<NativeVerseKey, String>,
    htmlTexts: Map<NativeVerseKey, String>,
    sourceSpans: Ref.ObjectRef<List<BibleVerseListTextSpan>?>,
    onUpdate: suspend (CrossReferencesForVerseLoaded) -> Unit,
    completedCount: Ref.IntRef,
    abbreviations: List<String>,
) {
    // The semaphore caps how many module loads run at once, and every step below, including
    // emitting, happens while holding a permit.
    parallelism.withPermit {
        // Throws if the scope was cancelled while waiting for a permit, so no session is opened
        // afterwards.
        coroutineContext.ensureActive()
        // The current verse is mapped into the versification of each cross-references module.
        val session =
            loader.crossReferencesRepository.loadCrossReferencesForVerseSession(abbreviation, keepOpen = true) { info ->
                currentVersification.toNative(current.copy(abbreviation = abbreviation), info.versificationId)
            }
        // A null session skips merging and emitting, but the module still counts toward progress,
        // so progress can still reach 1.
        session?.let {
            mergeMutex.withLock {
                // Stored before pruning because currentRangeFor receives this map.
                versificationIdByAbbreviation[abbreviation] = it.info.versificationId
                for (crossReference in it.references) {
                    // A null allowedBookNumbers keeps everything; otherwise the target's start
                    // book must be allowed.
                    if (allowedBookNumbers != null && crossReference.to.start.bookNumber !in allowedBookNumbers) continue
                    addIfMissingOrMoreVoted(merged, crossReference)
                }
                // Pruning and sorting rerun after each module's merge, so every emit sees a
                // deduplicated, ordered list.
                removeRedundantCrossReferences(merged) { from ->
                    loader.currentRangeFor(from, bibleModule, versificationIdByAbbreviation)
                }
                sortCrossReferences(merged, sortedByRelevance)
            }
            // Merging does not wait for Bible preparation; only emitting does.
            biblePrep.await()
            emitFromMerged(
                mergeMutex = mergeMutex,
                emitMutex = emitMutex,
                merged = merged,
                versificationIdByAbbreviation = versificationIdByAbbreviation,
                loader = loader,
                bibleModule = bibleModule,
                current = current,
                bookAbbreviationByNumber = bookAbbreviationByNumber,
                plainTexts = plainTexts,
                htmlTexts = htmlTexts,
                sourceSpans = sourceSpans,
                onUpdate = onUpdate,
            )
        }
        val progress =
            completed.withLock {
                completedCount.element += 1
                // For example, with three abbreviations the second finished load yields 2 / 3 ≈
                // 0.67.
                completedCount.element.toFloat() / abbreviations.size
            }
        // Runs after the lock is released.
        onProgress(progress)
    }
}
