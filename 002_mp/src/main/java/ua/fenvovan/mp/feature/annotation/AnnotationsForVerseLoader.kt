package ua.fenvovan.mp.feature.annotation

import kotlinx.coroutines.withContext
import kotlin.time.Clock
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver

/**
 * Finds the annotations of one collection that overlap the requested verse range, off the main
 * thread.
 *
 * The requested range is projected into the module's native versification and matched with
 * [AnnotationCollectionRepository.annotationsOverlapping]. Each hit is projected back into the
 * active module's current coordinates and labelled with the book's short name: the
 * [bookAbbreviationResolver]'s overlay when one is supplied, otherwise the descriptor's
 * `abbreviation.ifBlank { title }`, falling back to the bare book number. Results are sorted by
 * book, start chapter, start verse, end chapter and end verse.
 */
class AnnotationsForVerseLoader(
    private val repository: AnnotationCollectionRepository,
    private val moduleStructureRepository: BibleModuleStructureRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
    private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
    suspend fun load(request: AnnotationsForVerseRequest): List<AnnotationsForVerseItem> = withContext(dispatcherProvider.io) {
        // The same resolved id is used for the collection and the overlap query, so a blank id
        // reads the "main" collection.
        val collectionId = request.collectionId.ifBlank { "main" }
        // The collection is kept so each hit's category can be resolved from its categoryId.
        val collection = repository.ensureCollection(
            collectionId,
            Clock.System.now().toString(),
        )
        val (start, end) = nativeQueryRange(request)
        val annotations = repository.annotationsOverlapping(
            collectionId = collectionId,
            bookNumber = start.bookNumber,
            startChapter = start.chapterNumber,
            startVerse = start.verseNumber,
            endChapter = end.chapterNumber,
            endVerse = end.verseNumber,
        )
        // Label via the active module's descriptor abbreviation (or title when blank).
        val descriptors = moduleStructureRepository.listBookDescriptors(request.bibleModuleAbbreviation)
        val loadedAbbreviations = descriptors.associate { descriptor ->
            descriptor.bookNumber to descriptor.abbreviation.ifBlank { descriptor.title }
        }
        // The resolver's overlay wins over the datasource-only `loadedAbbreviations` when present.
        val bookAbbreviationByNumber =
            bookAbbreviationResolver?.overlayForModule(request.bibleModuleAbbreviation, loadedAbbreviations) ?: loadedAbbreviations
        val items = annotations.map { annotation ->
            // The start in the active module's coordinates (for scroll-to-verse).
            val current = toCurrentStart(request.bibleModuleAbbreviation, annotation)
            val label = bookAbbreviationByNumber[current.bookNumber] ?: current.bookNumber.toString()
            // A reference without a verse is shown as verse 1.
            val verse = current.verseNumber ?: 1
            // The compact verse-range reference, built by plain concatenation.
            val reference = buildString {
                append(label)
                append(' ')
                append(current.chapterNumber)
                append(':')
                append(verse)
                // The end is appended only when the annotation spans more than one verse. It is
                // converted to the active module's current coordinates, e.g. "label 3:16–3:18".
                if (annotation.endChapter != annotation.startChapter || annotation.endVerse != annotation.startVerse) {
                    val currentEnd = versificationCoordinator.toCurrentForModule(
                        BibleReferenceNative(
                            bookNumber = annotation.bookNumber,
                            chapterNumber = annotation.endChapter,
                            verseNumber = annotation.endVerse,
                            moduleAbbreviation = request.bibleModuleAbbreviation,
                        ),
                    )
                    append('–')
                    append(currentEnd.chapterNumber)
                    append(':')
                    append(currentEnd.verseNumber ?: annotation.endVerse)
                }
            }
            AnnotationsForVerseItem(
                annotation = annotation,
                category = collection.category(annotation.categoryId),
                currentStart = current,
                referenceLabel = reference,
            )
        }
        // Ordering uses the annotation's stored fields, not the converted `current` start, so the
        // order follows the stored coordinates.
        items.sortedWith(
            compareBy<AnnotationsForVerseItem> {
                it.annotation.bookNumber
            }.thenBy {
                it.annotation.startChapter
            }.thenBy {
                it.annotation.startVerse
            }.thenBy {
                it.annotation.endChapter
            }.thenBy {
                it.annotation.endVerse
            },
        )
    }

    private fun nativeQueryRange(request: AnnotationsForVerseRequest): Pair<BibleReferenceNative, BibleReferenceNative> {
        val start = request.reference
        // A missing end makes this a single-verse query, with start and end the same.
        val end = request.endReference ?: start
        val versificationId = versificationCoordinator.effectiveVersificationId(request.bibleModuleAbbreviation)
        val startNative = toNative(request.bibleModuleAbbreviation, start)
        val endNative = toNative(request.bibleModuleAbbreviation, end)
        // A non-positive native verse falls back to the requested verse, then to 1. Both ends
        // carry the module's effective versification id. For example, a chapter-only request with
        // no native verse queries from verse 1.
        return startNative.copy(verseNumber = startNative.verseNumber.takeIf { it > 0 } ?: start.verseNumber ?: 1, versificationId = versificationId) to
            endNative.copy(verseNumber = endNative.verseNumber.takeIf { it > 0 } ?: end.verseNumber ?: 1, versificationId = versificationId)
    }

    /**
     * The reference is re-stamped with the requested module, so conversion always uses that module
     * rather than the one already on the reference.
     */
    private fun toNative(moduleAbbreviation: String, reference: BibleReference): BibleReferenceNative =
        versificationCoordinator.toNativeForModule(reference.copy(moduleAbbreviation = moduleAbbreviation), moduleAbbreviation)

    /** The annotation's start converted to [moduleAbbreviation]'s current coordinates. */
    private fun toCurrentStart(
        moduleAbbreviation: String,
        annotation: Annotation,
    ): BibleReference {
        val nativeStart = BibleReferenceNative(
            bookNumber = annotation.bookNumber,
            chapterNumber = annotation.startChapter,
            verseNumber = annotation.startVerse,
            moduleAbbreviation = moduleAbbreviation,
        )
        val current = versificationCoordinator.toCurrentForModule(nativeStart)
        // When conversion yields no verse, the stored start verse is kept.
        return current.copy(verseNumber = current.verseNumber ?: annotation.startVerse, moduleAbbreviation = moduleAbbreviation)
    }
}
