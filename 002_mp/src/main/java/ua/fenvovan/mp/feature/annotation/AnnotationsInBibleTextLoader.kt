/*
 * Selects the annotations of one collection that fall in a Bible book, and optionally in some
 * chapters of it, then maps each one to a module's native chapter and verse numbers for rendering.
 * When comments are shown, it also finds Bible references inside annotation comments. Every public
 * call runs on the IO dispatcher and resolves a blank collection id to "main". It first prepares
 * versification data and only then builds the pivot cache and maps items. The single pivot cache,
 * guarded by pivotMutex, is shared by all calls on this instance, and overlappingRaw prefers it
 * over stored chapter numbers whenever it matches the collection.
 */
package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationActiveCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures

/**
 * Loads annotations for Bible text rendering:
 * filter by current Bible book (and optional active chapters), map to module-native refs,
 * recognize Bible references in comments when the feature is enabled.
 */
class AnnotationsInBibleTextLoader(
    private val repository: AnnotationCollectionRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    private val recognizeBibleReferences: RecognizeBibleReferencesUseCase? = null,
    private val moduleLanguage: suspend (String) -> String = { "" },
) {
    // An annotation's start and end, each remapped by the current versification from the
    // annotation's own versification id with no target id. The book number comes from the remapped
    // start only.
    private class PivotRange(
        val bookNumber: Int,
        val startChapter: Int,
        val startVerse: Int,
        val endChapter: Int,
        val endVerse: Int,
    ) {
        /**
         * Inclusive overlap test on ordered chapter-verse values, with a mismatched book always
         * failing. For example, a stored range 3:5–3:10 against a query 3:10–4:1 overlaps, because
         * 3:5 ≤ 4:1 and 3:10 ≤ 3:10.
         */
        fun overlaps(
            bookNumber: Int,
            startChapter: Int,
            startVerse: Int,
            endChapter: Int,
            endVerse: Int,
        ): Boolean {
            if (this.bookNumber != bookNumber) {
                return false
            }
            val selfStart = ChapterVerseValue.of(this.startChapter, this.startVerse)
            val selfEnd = ChapterVerseValue.of(this.endChapter, this.endVerse)
            val queryStart = ChapterVerseValue.of(startChapter, startVerse)
            val queryEnd = ChapterVerseValue.of(endChapter, endVerse)
            return selfStart <= queryEnd && queryStart <= selfEnd
        }

        companion object {
            /**
             * Both ends go through remapNative on their own; the book number of the remapped end
             * is discarded.
             */
            fun fromStored(
                annotation: Annotation,
                versificationCoordinator: VersificationCoordinator,
            ): PivotRange {
                val currentVersification = versificationCoordinator.currentVersification
                val start =
                    currentVersification.remapNative(
                        native = BibleReferenceNative(
                            bookNumber = annotation.bookNumber,
                            chapterNumber = annotation.startChapter,
                            verseNumber = annotation.startVerse,
                            versificationId = annotation.versificationId,
                        ),
                        sourceVersificationId = annotation.versificationId,
                        targetVersificationId = null,
                    )
                val end =
                    currentVersification.remapNative(
                        native = BibleReferenceNative(
                            bookNumber = annotation.bookNumber,
                            chapterNumber = annotation.endChapter,
                            verseNumber = annotation.endVerse,
                            versificationId = annotation.versificationId,
                        ),
                        sourceVersificationId = annotation.versificationId,
                        targetVersificationId = null,
                    )
                return PivotRange(
                    bookNumber = start.bookNumber,
                    startChapter = start.chapterNumber,
                    startVerse = start.verseNumber,
                    endChapter = end.chapterNumber,
                    endVerse = end.verseNumber,
                )
            }
        }
    }

    // Pivot ranges keyed by annotation id for one collection, valid only while that collection's
    // stamp is unchanged.
    private class PivotCache(
        val collectionId: String,
        val stamp: String,
        val byId: Map<String, PivotRange>,
    ) {
        /**
         * The stamp is recomputed from the collection on every check. Adding, removing or
         * reordering annotations, or changing any modifiedAt or versificationId, makes the cache
         * miss.
         */
        fun matches(collection: AnnotationCollection): Boolean {
            return collectionId == collection.id &&
                stamp == pivotStamp(collection)
        }
    }

    // Guards reads and writes of pivotCache. The ranges themselves are computed outside the lock,
    // and only the swap of the reference happens inside it.
    private val pivotMutex = Mutex()
    private var pivotCache: PivotCache? = null

    // Passing null chapters means no chapter filtering: every annotation stored under this book is
    // taken.
    suspend fun loadBook(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        collectionId: String,
        profilePrefs: ProfilePrefs,
        shownFeatures: BibleShownFeatures,
    ): AnnotationsInBibleTextBook = loadForNativeChapters(
        bibleModuleAbbreviation = bibleModuleAbbreviation,
        nativeBookNumber = nativeBookNumber,
        nativeChapterNumbers = null,
        collectionId = collectionId,
        profilePrefs = profilePrefs,
        shownFeatures = shownFeatures,
    )

    // Runs the same selection and preparation as loadForNativeChapters but builds no items. Its
    // only effects are preparing versification data and possibly filling the pivot cache for later
    // loads. Chapter numbers below 1 are dropped, and nothing happens if none remain.
    suspend fun prefetchForNativeChapters(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumbers: Collection<Int>,
        collectionId: String,
        shownFeatures: BibleShownFeatures,
    ) = withContext(dispatcherProvider.io) {
        if (!shouldLoad(shownFeatures)) return@withContext
        val chapters = nativeChapterNumbers.filter { it > 0 }.toSet()
        if (chapters.isEmpty()) return@withContext
        val resolvedCollectionId = collectionId.ifBlank { "main" }
        val collection = repository.ensureCollection(
            collectionId = resolvedCollectionId,
            now = Clock.System.now().toString(),
        )
        val raw = overlappingRaw(
            collection = collection,
            bibleModuleAbbreviation = bibleModuleAbbreviation,
            nativeBookNumber = nativeBookNumber,
            chapters = chapters,
        )
        prepareVersification(raw, bibleModuleAbbreviation, nativeBookNumber)
        rememberPivotRangesIfComplete(collection)
    }

    // Returns EMPTY when annotations are hidden, when a non-null chapter set has no positive
    // numbers, or when no stored annotation is selected. Otherwise it returns mapped items sorted
    // by ITEM_ORDER.
    suspend fun loadForNativeChapters(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumbers: Set<Int>?,
        collectionId: String,
        profilePrefs: ProfilePrefs,
        shownFeatures: BibleShownFeatures,
    ): AnnotationsInBibleTextBook = withContext(dispatcherProvider.io) {
        if (!shouldLoad(shownFeatures)) return@withContext AnnotationsInBibleTextBook.EMPTY

        val requestedChapters = nativeChapterNumbers
            ?.filter { it > 0 }
            ?.toSet()
            ?.takeIf { it.isNotEmpty() }
        // An explicit set such as {0, -1} yields EMPTY instead of falling back to the whole book,
        // as null would.
        if (nativeChapterNumbers != null && requestedChapters.isNullOrEmpty()) {
            return@withContext AnnotationsInBibleTextBook.EMPTY
        }

        val resolvedCollectionId = collectionId.ifBlank { "main" }
        val collection = repository.ensureCollection(
            collectionId = resolvedCollectionId,
            now = Clock.System.now().toString(),
        )

        val raw = if (requestedChapters != null) {
            overlappingRaw(
                collection = collection,
                bibleModuleAbbreviation = bibleModuleAbbreviation,
                nativeBookNumber = nativeBookNumber,
                chapters = requestedChapters,
            )
        } else {
            // The whole-book path compares the stored book number directly with the native one,
            // without remapping.
            collection.annotationsInBook(nativeBookNumber)
        }
        // Returning here skips versification preparation and leaves the pivot cache untouched.
        if (raw.isEmpty()) return@withContext AnnotationsInBibleTextBook.EMPTY
        prepareVersification(raw, bibleModuleAbbreviation, nativeBookNumber)
        // Must follow prepareVersification. The cache is built only if every versification id in
        // the whole collection, not just this raw set, reports fully prepared.
        rememberPivotRangesIfComplete(collection)

        // raw was widened by a chapter on each side, so items whose mapped native chapters miss
        // the requested set are removed here, after mapping.
        val items = mapItems(
            raw = raw,
            collection = collection,
            bibleModuleAbbreviation = bibleModuleAbbreviation,
            nativeBookNumber = nativeBookNumber,
            profilePrefs = profilePrefs,
            shownFeatures = shownFeatures,
        ).filter { item ->
            if (requestedChapters == null) true else item.overlapsNativeChapters(requestedChapters)
        }.sortedWith(AnnotationsInBibleTextBook.ITEM_ORDER)

        AnnotationsInBibleTextBook(items = items)
    }

    // Two paths: filter by cached pivot ranges when the cache matches this collection, else by
    // stored numbers against the native book and padded chapters.
    private suspend fun overlappingRaw(
        collection: AnnotationCollection,
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        chapters: Set<Int>,
    ): List<Annotation> {
        // Only the reference is read under the lock. The cached snapshot is then used without
        // holding it.
        val cached = pivotMutex.withLock { pivotCache?.takeIf { it.matches(collection) } }
        if (cached != null) {
            // The lowest and highest requested chapters, each at verse 1, are converted from the
            // module's native numbering to pivot numbering.
            val startPivot =
                versificationCoordinator.toPivotFromModuleNative(
                    BibleReferenceNative(
                        bookNumber = nativeBookNumber,
                        chapterNumber = chapters.min(),
                        verseNumber = 1,
                        moduleAbbreviation = bibleModuleAbbreviation,
                    ),
                )
            val endPivot =
                versificationCoordinator.toPivotFromModuleNative(
                    BibleReferenceNative(
                        bookNumber = nativeBookNumber,
                        chapterNumber = chapters.max(),
                        verseNumber = 1,
                        moduleAbbreviation = bibleModuleAbbreviation,
                    ),
                )
            // Widen the range by one chapter on each side.
            val padStartChapter = (startPivot.chapterNumber - CHAPTER_REMAP_PAD).coerceAtLeast(1)
            // The end is not clamped. For example, chapters {5, 7} that map to pivot chapters 5
            // and 7 give a query range of 4:1 to 8:OVERLAP_END_VERSE.
            val padEndChapter = endPivot.chapterNumber + CHAPTER_REMAP_PAD
            // Annotations with no cached range are excluded, and the query book is taken from the
            // converted start.
            return collection.annotations.filter { annotation ->
                val pivotRange = cached.byId[annotation.id] ?: return@filter false
                pivotRange.overlaps(
                    bookNumber = startPivot.bookNumber,
                    startChapter = padStartChapter,
                    startVerse = 1,
                    endChapter = padEndChapter,
                    endVerse = OVERLAP_END_VERSE,
                )
            }
        }

        // Fallback path: stored chapter numbers are treated as native ones. Chapters {1, 3} give 1
        // to 4, because 1 − 1 is raised back to 1.
        val overlapStartChapter = (chapters.min() - CHAPTER_REMAP_PAD).coerceAtLeast(1)
        val overlapEndChapter = chapters.max() + CHAPTER_REMAP_PAD
        return collection.annotationsOverlapping(
            bookNumber = nativeBookNumber,
            startChapter = overlapStartChapter,
            startVerse = 1,
            endChapter = overlapEndChapter,
            endVerse = OVERLAP_END_VERSE,
        )
    }

    // Annotations with a null versificationId are ignored by the readiness check. If any other id
    // is not fully prepared, the current cache is kept as is.
    private suspend fun rememberPivotRangesIfComplete(collection: AnnotationCollection) {
        val versificationIds = collection.annotations
            .mapNotNull { it.versificationId }
            .toSet()
        if (versificationIds.any { versificationId ->
                !versificationCoordinator.isVersificationIdFullyPrepared(versificationId)
            }
        ) {
            return
        }

        // With duplicate ids, associate keeps the last annotation.
        val byId = collection.annotations.associate { annotation ->
            annotation.id to PivotRange.fromStored(annotation, versificationCoordinator)
        }
        // Replaces whatever was cached, so at most one collection's ranges are held at a time.
        pivotMutex.withLock {
            pivotCache =
                PivotCache(
                    collectionId = collection.id,
                    stamp = pivotStamp(collection),
                    byId = byId,
                )
        }
    }

    // Prepares only the versification ids found in raw, limited to the native book number, and
    // then the module's own data.
    private suspend fun prepareVersification(
        raw: List<Annotation>,
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
    ) {
        val versificationIds = raw.mapNotNull { it.versificationId }.toSet()
        if (versificationIds.isNotEmpty()) {
            versificationCoordinator.ensureVersificationIdsPrepared(
                ids = versificationIds,
                books = setOf(nativeBookNumber),
            )
        }
        versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbreviation))
    }

    // Drops annotations that are outside the active category, whose category is missing from the
    // collection, or whose mapped start lands in another book. The rest become items carrying
    // module-native ranges and, optionally, references found in their comments.
    private suspend fun mapItems(
        raw: List<Annotation>,
        collection: AnnotationCollection,
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        profilePrefs: ProfilePrefs,
        shownFeatures: BibleShownFeatures,
    ): List<AnnotationInBibleTextItem> {
        val activeCategoryOnly = shownFeatures.showActiveAnnotationCategoryOnly
        val selectedCategoryId = profilePrefs.annotation.categoryId
        // The active category is resolved whenever the flag is on. Filtering, however, also needs
        // a real selection: a blank or "all" selection keeps every category.
        val activeCategoryId = if (activeCategoryOnly) {
            AnnotationActiveCategory.resolveCategoryId(selectedCategoryId, collection)
        } else {
            null
        }
        val filterActiveCategory =
            activeCategoryOnly && selectedCategoryId.isNotBlank() && selectedCategoryId != "all"

        return raw.mapNotNull { annotation ->
            if (filterActiveCategory && annotation.categoryId != activeCategoryId) return@mapNotNull null
            val category = collection.category(annotation.categoryId) ?: return@mapNotNull null
            val (startNative, endNative) =
                toModuleNativeRange(
                    moduleAbbreviation = bibleModuleAbbreviation,
                    annotation = annotation,
                )
            // Only the start's book is checked, so a range whose end maps into another book is
            // kept.
            if (startNative.bookNumber != nativeBookNumber) return@mapNotNull null
            val commentBibleLinks =
                if (shownFeatures.showAnnotationComments && annotation.comment.isNotBlank() &&
                    recognizeBibleReferences != null
                ) {
                    // A recognition failure gives an empty list, but CancellationException is
                    // rethrown so runCatching does not swallow coroutine cancellation. A blank
                    // module language becomes "en".
                    runCatching {
                        val moduleLanguage = moduleLanguage(bibleModuleAbbreviation).takeIf { it.isNotBlank() } ?: "en"
                        recognizeBibleReferences!!.invoke(
                            text = annotation.comment,
                            defaultLanguage = moduleLanguage,
                            preferredModuleAbbreviation = bibleModuleAbbreviation,
                        )
                    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
                } else {
                    emptyList()
                }
            // A mapped verse of 0 or less falls back to the stored verse, while the mapped chapter
            // is kept.
            AnnotationInBibleTextItem(
                annotation = annotation,
                category = category,
                nativeStartChapter = startNative.chapterNumber,
                nativeStartVerse = startNative.verseNumber.takeIf { it > 0 } ?: annotation.startVerse,
                nativeEndChapter = endNative.chapterNumber,
                nativeEndVerse = endNative.verseNumber.takeIf { it > 0 } ?: annotation.endVerse,
                commentLinkReferences = commentBibleLinks,
            )
        }
    }

    // The only gate checked before any repository access.
    private fun shouldLoad(shownFeatures: BibleShownFeatures): Boolean = shownFeatures.showAnnotations

    // Two steps per end: stored numbers go to the current numbering through toCurrent with the
    // annotation's versification id. That result, tagged with the module, then goes to the
    // module's native numbering.
    private fun toModuleNativeRange(
        moduleAbbreviation: String,
        annotation: Annotation,
    ): Pair<BibleReferenceNative, BibleReferenceNative> {
        val currentVersification = versificationCoordinator.currentVersification
        val startCurrent =
            currentVersification.toCurrent(
                native =
                    BibleReferenceNative(
                        bookNumber = annotation.bookNumber,
                        chapterNumber = annotation.startChapter,
                        verseNumber = annotation.startVerse,
                        versificationId = annotation.versificationId,
                        moduleAbbreviation = moduleAbbreviation,
                    ),
                moduleVersificationId = annotation.versificationId,
            )
        val endCurrent =
            currentVersification.toCurrent(
                native =
                    BibleReferenceNative(
                        bookNumber = annotation.bookNumber,
                        chapterNumber = annotation.endChapter,
                        verseNumber = annotation.endVerse,
                        versificationId = annotation.versificationId,
                        moduleAbbreviation = moduleAbbreviation,
                    ),
                moduleVersificationId = annotation.versificationId,
            )
        val startNative =
            versificationCoordinator.toNativeForModule(
                current = startCurrent.copy(moduleAbbreviation = moduleAbbreviation),
                moduleAbbreviation = moduleAbbreviation,
            )
        val endNative =
            versificationCoordinator.toNativeForModule(
                current = endCurrent.copy(moduleAbbreviation = moduleAbbreviation),
                moduleAbbreviation = moduleAbbreviation,
            )
        return startNative to endNative
    }

    // CHAPTER_REMAP_PAD widens chapter ranges in overlappingRaw. OVERLAP_END_VERSE is the end
    // verse of every padded query.
    private companion object {
        const val CHAPTER_REMAP_PAD = 1
        const val OVERLAP_END_VERSE = 999

        /**
         * Joins id, modifiedAt and versificationId for each annotation in list order, with nulls
         * as empty text. An annotation "a" with no modifiedAt and versification "x" contributes
         * "a::x".
         */
        fun pivotStamp(collection: AnnotationCollection): String =
            collection.annotations.joinToString(",") { annotation ->
                "${annotation.id}:${annotation.modifiedAt.orEmpty()}:${annotation.versificationId.orEmpty()}"
            }
    }
}
