/*
 * Loads the cross references for one verse and returns the final built result, sending
 * intermediate builds to onUpdate along the way. The local maps and lists are shared with
 * fetchAndMergeReferences through its parameters and setter lambdas, and emitFromMerged later
 * reads them back. The merged list and the versification ids are guarded by mergeMutex, and
 * building and emitting are guarded by emitMutex. Once all work inside coroutineScope has
 * finished, one last build is emitted and progress is set to 1.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.crossreference.CrossReference
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

internal suspend fun loadCrossReferencesBlock(
	current: BibleReference,
	currentVersification: CurrentVersification,
	bibleModule: String,
	abbreviations: List<String>,
	allowedBookNumbers: Set<Int>,
	loader: CrossReferencesForVerseLoader,
	sortedByRelevance: Boolean,
	onProgress: (Float) -> Unit,
	onUpdate: suspend (CrossReferencesForVerseLoaded) -> Unit,
): CrossReferencesForVerseLoaded {
	// The fetch step fills these verse text caches, and every build reads them; both sides hold
	// the same map instances.
	val plainBiblePlainTextByVerseKey = mutableMapOf<NativeVerseKey, String>()
	val plainBibleHtmlTextByVerseKey = mutableMapOf<NativeVerseKey, String>()
	var bookAbbreviationByNumber: Map<Int, String> = emptyMap()
	var sourceVerseTextSpans: List<BibleVerseListTextSpan> = emptyList()
	val merged = mutableListOf<CrossReference>()
	val versificationIdByAbbreviation = mutableMapOf<String, String>()
	val mergeMutex = Mutex()
	val emitMutex = Mutex()
	val completedMutex = Mutex()
	var completedCount = 0
	// At most two modules are processed at the same time.
	val parallelism = Semaphore(2)

	// Reads the merged reference list under mergeMutex, then builds and emits it under
	// emitMutex, keeping the source verse spans of the latest build for the next one.
	suspend fun emitFromMerged(): CrossReferencesForVerseLoaded {
		// The copies are taken under the lock, so buildLoaded works on a stable list even if more
		// merging happens meanwhile.
		val snapshot = mergeMutex.withLock {
			CrossReferencesForVerseLoader.MergeSnapshot(merged.toList(), versificationIdByAbbreviation.toMap())
		}
		return emitMutex.withLock {
			val loaded = loader.buildLoaded(
				references = snapshot.references,
				bibleModule = bibleModule,
				current = current,
				bookAbbreviations = bookAbbreviationByNumber,
				versificationIds = snapshot.versificationIds,
				plainBiblePlainTextByVerseKey = plainBiblePlainTextByVerseKey,
				plainBibleHtmlTextByVerseKey = plainBibleHtmlTextByVerseKey,
				spans = sourceVerseTextSpans,
			)
			// The spans are kept so that the next build starts from the latest ones.
			sourceVerseTextSpans = loaded.sourceVerseTextSpans
			onUpdate(loaded)
			loaded
		}
	}

	// coroutineScope waits for every coroutine started inside it, so the final emit below sees the
	// complete merged list.
	coroutineScope {
		fetchAndMergeReferences(
			abbreviations, loader, bibleModule, current, currentVersification, allowedBookNumbers,
			versificationIdByAbbreviation,
			plainBiblePlainTextByVerseKey, plainBibleHtmlTextByVerseKey,
			merged, sortedByRelevance,
			mergeMutex, emitMutex,
			parallelism = parallelism,
			completedMutex = completedMutex,
			countCompleted = { ++completedCount },
			setBookAbbreviations = { bookAbbreviationByNumber = it },
			setSpans = { sourceVerseTextSpans = it },
			onProgress = onProgress,
			onUpdate = onUpdate,
			emit = { emitFromMerged() },
		)
	}

	// Progress is set to 1 only after the final build has been emitted.
	return emitFromMerged().also { onProgress(1f) }
}
