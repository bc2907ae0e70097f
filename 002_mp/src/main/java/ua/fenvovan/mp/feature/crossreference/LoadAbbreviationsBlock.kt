/*
 * Fetches cross references for several abbreviations at once and merges each result into one
 * shared list. The main Bible's texts and spans are prepared alongside. After each merge it
 * reports progress and emits a full snapshot through onUpdate. Separate mutexes guard the merged
 * list, the completion counter and emission.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.crossreference.CrossReference
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

/**
 * Loads the cross references of every abbreviation concurrently (bounded by [parallelism])
 * while [biblePrep] runs alongside, then waits for all of them and for [biblePrep].
 */
internal suspend fun CrossReferencesForVerseLoader.loadAbbreviations(
    abbreviations: List<String>,
    bookAbbreviationByNumber: Ref.ObjectRef<Map<Int, String>>,
    bibleModule: String,
    current: BibleReference,
    plainTexts: MutableMap<NativeVerseKey, String>,
    htmlTexts: MutableMap<NativeVerseKey, String>,
    sourceSpans: Ref.ObjectRef<List<BibleVerseListTextSpan>>,
    parallelism: Semaphore,
    mergeMutex: Mutex,
    completed: Mutex,
    onProgress: (Float) -> Unit,
    currentVersification: CurrentVersification,
    versificationIdByAbbreviation: Map<String, String>,
    allowedBookNumbers: Set<Int>,
    merged: MutableList<CrossReference>,
    sortedByRelevance: Boolean,
    emitMutex: Mutex,
    onUpdate: suspend (CrossReferencesForVerseLoaded) -> Unit,
    completedCount: Ref.IntRef,
) {
    // The scope returns only after every child finishes. A failing child cancels its siblings.
    coroutineScope {
        // Runs concurrently with the loads, so text preparation does not delay the network or
        // database work.
        val biblePrepJob = async {
            biblePrep(
                bookAbbreviationByNumber = bookAbbreviationByNumber,
                bibleModule = bibleModule,
                current = current,
                plainTexts = plainTexts,
                htmlTexts = htmlTexts,
                sourceSpans = sourceSpans,
            )
        }

        // Starts one child per abbreviation, so an empty list yields no loads and no updates.
        abbreviations.map { abbreviation ->
            async {
                // The semaphore caps how many repository loads run at once.
                parallelism.withPermit {
                    // Any load failure skips this abbreviation silently. The completion count is
                    // not incremented and no update is emitted, so progress advances only for
                    // successful loads.
                    val references = runCatching {
                        crossReferencesForVerseRepository.load(
                            current,
                            abbreviation,
                            bibleModule.takeIf {
                                // The Bible module is passed only when this abbreviation's
                                // versification is the default one. Otherwise null is passed.
                                versificationIdByAbbreviation[abbreviation] == CurrentVersification.VERSIFICATION_DEFAULT
                            },
                            isActive = { isActive },
                        )
                    }.getOrElse { return@withPermit }
                    // A cancellation noticed after loading stops the child before it touches the
                    // shared list.
                    if (!isActive) return@withPermit

                    // Children merge concurrently, so the shared list is mutated only under the
                    // lock. The returned patch carries the selected and inserted indices for this
                    // emission.
                    val pagePatch = mergeMutex.withLock {
                        mergePage(
                            references = references,
                            merged = merged,
                            sortedByRelevance = sortedByRelevance,
                            currentVersification = currentVersification,
                            versificationIdByAbbreviation = versificationIdByAbbreviation,
                            allowedBookNumbers = allowedBookNumbers,
                        )
                    }
                    // Progress is completed over total. For example, the third success out of four
                    // abbreviations reports 0.75.
                    completed.withLock {
                        completedCount.element++
                        onProgress(completedCount.element.toFloat() / abbreviations.size)
                    }
                    // Emissions are serialized so updates never interleave. Each sends copies of
                    // the list and maps, not live references.
                    emitMutex.withLock {
                        // Waiting here ensures abbreviations, texts and spans are ready before the
                        // first update. A biblePrep failure is rethrown here.
                        biblePrepJob.await()
                        onUpdate(
                            CrossReferencesForVerseLoaded(
                                title = title,
                                referencesTitle = referencesTitle,
                                references = mergeMutex.withLock { merged.toList() },
                                bookAbbreviationByNumber = bookAbbreviationByNumber.element,
                                currentReference = current.takeIf { sourceSpans.element.isNotEmpty() },
                                bibleModule = bibleModule,
                                plainTexts = plainTexts.toMap(),
                                htmlTexts = htmlTexts.toMap(),
                                sourceSpans = sourceSpans.element.renumbered(current, plainTexts),
                                selectedIndices = pagePatch.selectedIndices,
                                insertedIndices = pagePatch.insertedIndices,
                            ),
                        )
                    }
                }
            }
        }.awaitAll()
        // Prep still finishes, and its failure still surfaces, even when no child reached an emit,
        // for example when the list is empty or every load failed.
        biblePrepJob.await()
    }
}
