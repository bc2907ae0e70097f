/*
 * Supplies home-screen widgets with reference labels, verse text, annotation picks and
 * reading-plan picks by reading the Bible module, annotation and reading-plan repositories on
 * every call. Bible module reads run inside withRetainedReadSession for the module being read. The
 * preview and reading-plan paths build their labels through formatReference, while annotation
 * picks build a numeric label in toWidgetPlace. Navigation is stateless: each pick returns the
 * index, or the day and item index, that the caller passes back on the next call together with a
 * step in moveBy.
 */
package ua.fenvovan.mp.data.widget

import kotlin.random.Random
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCollectionRepository
import ua.fenvovan.mp.domain.bible.content.BibleVerseSpecialMarkers
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.domain.widget.AnnotationWidgetPick
import ua.fenvovan.mp.domain.widget.ReadingPlanWidgetPick
import ua.fenvovan.mp.domain.widget.WidgetAnnotationOrder
import ua.fenvovan.mp.domain.widget.WidgetContentAccess
import ua.fenvovan.mp.domain.widget.WidgetPlace
import ua.fenvovan.mp.domain.widget.WidgetReadingPlanItemRef
import ua.fenvovan.mp.domain.widget.WidgetVerseBody

/**
 * [WidgetContentAccess] backed by the real data layer: [loadBookDescriptor] for names,
 * [loadVersesByNativeRange] for main-translation bodies (trimmed and marker-stripped), fresh
 * annotation-collection loads, and [loadDayToShow] for the plan “current day”. No in-memory overlay
 * caches — each call reads current persisted state.
 */
class WidgetContentAccessImpl(
    private val bibleModuleRepository: BibleModuleRepository,
    private val annotationCollectionRepository: AnnotationCollectionRepository,
    private val readingPlanRepository: ReadingPlanRepository,
    /** Today's date as an ISO string, passed to the plan repository. */
    private val todayIso: () -> String,
    /** Whether done-tracking applies to the plan with the given abbreviation. */
    private val readingPlanTrackingApplicable: suspend (String) -> Boolean,
    /**
     * Converts a plan item to the numbering of the given Bible module; the default is identity.
     */
    private val readingPlanItemToModuleNative: suspend (ReadingPlanItem, String) -> ReadingPlanItem =
        { item, _ -> item },
) : WidgetContentAccess {

    // Builds "label chapter:verse" from the book descriptor and returns null when the descriptor
    // cannot be loaded, which makes both callers here return null as well.
    override suspend fun formatReference(
        moduleAbbreviation: String,
        bookNameModuleAbbreviation: String?,
        abbreviateBookNames: Boolean,
        bookNumber: Int,
        startChapter: Int,
        startVerse: Int,
        endChapter: Int,
        endVerse: Int,
    ): String? {
        // A null or blank name module falls back to the text module, so book names can come from a
        // different module than the verse text.
        val nameModule = bookNameModuleAbbreviation?.takeIf { it.isNotBlank() } ?: moduleAbbreviation
        val descriptor = bibleModuleRepository.withRetainedReadSession(nameModule) {
            bibleModuleRepository.loadBookDescriptor(nameModule, bookNumber)
        } ?: return null
        // The abbreviated form prefers shortName and falls back to title; the full form tries
        // title, then longName, then shortName. The label is blank only if every tried name is
        // blank.
        val bookLabel = if (abbreviateBookNames) {
            descriptor.shortName.ifBlank { descriptor.title }
        } else {
            descriptor.title.ifBlank { descriptor.longName.ifBlank { descriptor.shortName } }
        }
        // For example, 3:5 to 3:5 gives "3:5", 3:5 to 3:9 gives "3:5-9", and 3:30 to 4:2 gives
        // "3:30-4:2".
        val chapterVerse = when {
            startChapter == endChapter && startVerse == endVerse -> "$startChapter:$startVerse"
            startChapter == endChapter -> "$startChapter:$startVerse-$endVerse"
            else -> "$startChapter:$startVerse-$endChapter:$endVerse"
        }
        return "$bookLabel $chapterVerse"
    }

    // Walks each chapter of the range and loads that chapter's slice of verses. The first chapter
    // starts at startVerse, the last ends at endVerse, and chapters in between are read whole. For
    // 1:30 to 2:3 this reads chapter 1 from verse 30 to its last verse, then chapter 2 from its
    // first verse to verse 3. If startChapter is greater than endChapter, the loop never runs and
    // the list is empty.
    override suspend fun loadVerseLines(
        moduleAbbreviation: String,
        bookNumber: Int,
        startChapter: Int,
        startVerse: Int,
        endChapter: Int,
        endVerse: Int,
    ): List<WidgetVerseBody> {
        return bibleModuleRepository.withRetainedReadSession(moduleAbbreviation) {
            val spaceSeparated = bibleModuleRepository.loadContentFeatures(moduleAbbreviation)?.spaceSeparated == true
            val out = mutableListOf<WidgetVerseBody>()
            // Verse numbers are attached only when the range covers more than one verse, so a
            // single-verse widget shows bare text.
            val multiVerse = startChapter != endChapter || startVerse != endVerse
            for (chapter in startChapter..endChapter) {
                val numbers = bibleModuleRepository.loadVerseNumbers(moduleAbbreviation, bookNumber, chapter)
                // With no verse numbers for a middle or end chapter, the bounds fall back to 1 and
                // to from, and the repository call decides what that range yields.
                val from = if (chapter == startChapter) startVerse else numbers.firstOrNull() ?: 1
                val to = if (chapter == endChapter) endVerse else numbers.lastOrNull() ?: from
                bibleModuleRepository
                    .loadVersesByNativeRange(moduleAbbreviation, bookNumber, chapter, from, to)
                    .forEach { verse ->
                        val text = stripVerseMarkers(verse.text, spaceSeparated)
                        // Verses that are empty after trimming and marker removal are dropped, so
                        // the list can be shorter than the range.
                        if (text.isNotEmpty()) {
                            out += WidgetVerseBody(text, if (multiVerse) verse.verseNumber else null)
                        }
                    }
            }
            out
        }
    }

    // Builds a sample place from the first book, its first chapter, and up to verseCount of its
    // first verses. It returns null for a blank module, a non-positive count, missing book,
    // chapter or verse data, or a failed reference.
    override suspend fun loadAppearancePreviewPlace(
        moduleAbbreviation: String,
        bookNameModuleAbbreviation: String?,
        abbreviateBookNames: Boolean,
        verseCount: Int,
    ): WidgetPlace? {
        val module = moduleAbbreviation.trim()
        if (module.isEmpty() || verseCount <= 0) return null
        val coords = bibleModuleRepository.withRetainedReadSession(module) {
            // The labelled returns exit only the session lambda with null, and the elvis after the
            // block turns that into a null result.
            val book = bibleModuleRepository.listBookDescriptors(module).firstOrNull() ?: return@withRetainedReadSession null
            val chapter = bibleModuleRepository.loadChapterNumbers(module, book.bookNumber).firstOrNull()
                ?: return@withRetainedReadSession null
            val verses = bibleModuleRepository.loadVerseNumbers(module, book.bookNumber, chapter)
            if (verses.isEmpty()) return@withRetainedReadSession null
            AppearancePreviewCoords(
                bookNumber = book.bookNumber,
                chapter = chapter,
                startVerse = verses.first(),
                endVerse = verses.take(verseCount).last(),
            )
        } ?: return null
        val reference = formatReference(
            module,
            bookNameModuleAbbreviation,
            abbreviateBookNames,
            coords.bookNumber,
            coords.chapter,
            coords.startVerse,
            coords.chapter,
            coords.endVerse,
        ) ?: return null
        return WidgetPlace(
            reference = reference,
            comment = null,
            bookNumber = coords.bookNumber,
            startChapter = coords.chapter,
            startVerse = coords.startVerse,
            endChapter = coords.chapter,
            endVerse = coords.endVerse,
        )
    }

    // Carries the coordinates found inside the read session out to the formatting step.
    private data class AppearancePreviewCoords(
        val bookNumber: Int,
        val chapter: Int,
        val startVerse: Int,
        val endVerse: Int,
    )

    // Loads the collection afresh and returns null unless the load result is Loaded. The returned
    // pick carries the chosen index, which the caller sends back as currentIndex.
    override suspend fun loadAnnotationPlace(
        collectionId: String,
        categoryId: String,
        order: WidgetAnnotationOrder,
        currentIndex: Int,
        moveBy: Int,
    ): AnnotationWidgetPick? {
        val loaded = annotationCollectionRepository.loadCollection(collectionId)
        if (loaded !is SettingsLoadResult.Loaded) return null
        val collection = loaded.value

        // Blank categoryId = all annotations of the collection; otherwise match the named category by
        // id or name (case-insensitive), falling back to the first stored category.
        val pool = if (categoryId.isBlank()) {
            collection.annotations
        } else {
            val targetId = collection.categories.firstOrNull {
                it.id == categoryId || it.name.equals(categoryId, ignoreCase = true)
            }?.id ?: collection.categories.firstOrNull()?.id
            // A collection with no categories gives a null target and so an empty pool, and the
            // call returns null.
            if (targetId == null) emptyList() else collection.annotations.filter { it.categoryId == targetId }
        }
        if (pool.isEmpty()) return null

        /**
         * Both sorted orders break ties by id, so the same stored collection always sorts the same
         * way and an index from the previous call points at the same annotation. RANDOM keeps the
         * stored order.
         */
        val ordered = when (order) {
            WidgetAnnotationOrder.BY_DESCRIPTION -> {
                pool.sortedWith(compareBy<Annotation, String>(String.CASE_INSENSITIVE_ORDER) { it.comment }.thenBy { it.id })
            }

            WidgetAnnotationOrder.BY_POSITION -> pool
                .sortedWith(compareBy<Annotation>({ it.bookNumber }, { ChapterVerseValue.of(it.startChapter, it.startVerse) }, { it.id }))

            WidgetAnnotationOrder.RANDOM -> pool
        }

        val index = when {
            order == WidgetAnnotationOrder.RANDOM ->
                // Without a move a valid current index is kept; otherwise a new random index is drawn,
                // retrying up to 8 times to differ from the current one.
                when {
                    moveBy == 0 && currentIndex in ordered.indices -> currentIndex
                    ordered.size == 1 -> 0
                    else -> {
                        // A negative current index is compared as 0. After 8 unlucky draws the
                        // result may still equal the previous index.
                        val prev = currentIndex.coerceAtLeast(0)
                        var next = Random.nextInt(ordered.size)
                        var guard = 0
                        while (next == prev && guard < 8) { next = Random.nextInt(ordered.size); guard++ }
                        next
                    }
                }

            else -> {
                // Sequential stepping wraps at either end rather than taking a modulus. With 5
                // items, 4+1 gives 0 and 0-1 gives 4, but 1-3 also gives 4. A stale current index
                // of 7 with moveBy 0 gives 0.
                val next = currentIndex.coerceAtLeast(0) + moveBy
                when {
                    next < 0 -> if (moveBy < 0) ordered.lastIndex else 0
                    next >= ordered.size -> 0
                    else -> next
                }
            }
        }
        return AnnotationWidgetPick(toWidgetPlace(ordered.getOrNull(index) ?: return null), index)
    }

    // The current day is the day of the first item in the day the repository chooses to show; the
    // result is null when it returns nothing or that day has no items.
    override suspend fun loadReadingPlanCurrentDay(planAbbreviation: String): Int? {
        val today = todayIso()
        val trackingApplicable = readingPlanTrackingApplicable(planAbbreviation)
        return readingPlanRepository
            .loadDayToShow(planAbbreviation, today, trackingApplicable)?.items?.firstOrNull()?.day
    }

    // Groups the plan's items by day, finds the requested day, applies moveBy across day
    // boundaries, then resolves the item to a module range and label. The returned day and item
    // index are what the caller passes back on the next call.
    override suspend fun loadReadingPlanPlace(
        planAbbreviation: String,
        dayIndex: Int,
        dayItemIndex: Int,
        moveBy: Int,
        bibleModuleAbbreviation: String,
        bookNameModuleAbbreviation: String?,
        abbreviateBookNames: Boolean,
    ): ReadingPlanWidgetPick? {
        val items = readingPlanRepository.loadAllItems(planAbbreviation)
        if (items.isEmpty()) return null
        val byDay = items.groupBy { it.day }
        val days = byDay.keys.sorted()
        if (days.isEmpty()) return null

        // A dayIndex that is not one of the plan's days starts from the first day.
        var dayPos = days.indexOf(dayIndex).takeIf { it >= 0 } ?: 0
        var step = dayItemIndex

        // With moveBy 0, no rollover happens; a stale item index is clamped further down instead.
        if (moveBy != 0) {
            step += moveBy
            // Roll over day boundaries in whichever direction we stepped off an edge.
            while (step >= byDay[days[dayPos]].orEmpty().size) {
                dayPos = (dayPos + 1) % days.size
                step = 0
            }
            // Stepping back from item 0 lands on the last item of the previous day, wrapping from
            // the first day to the last.
            while (step < 0) {
                dayPos = if (dayPos == 0) days.lastIndex else dayPos - 1
                step = byDay[days[dayPos]].orEmpty().lastIndex.coerceAtLeast(0)
            }
        }

        val day = days[dayPos]
        val dayItems = byDay[day].orEmpty()
        if (dayItems.isEmpty()) return null
        // The clamp only takes effect when an unmoved stored index is out of range for the day,
        // for example when the plan has fewer items than before.
        step = step.coerceIn(0, dayItems.lastIndex)
        // The pinned reference is taken from the plan item before conversion to module numbering,
        // while the returned coordinates use the converted item.
        val pinnedRef = WidgetReadingPlanItemRef.of(dayItems[step])
        val item = readingPlanItemToModuleNative(dayItems[step], bibleModuleAbbreviation)

        // Start values are kept at least 1 and the end chapter is never before the start chapter,
        // so the reference and verse lookups get an ordered range.
        val startChapter = item.startChapter.coerceAtLeast(1)
        val startVerse = item.startVerse.coerceAtLeast(1)
        val endChapter = item.resolvedEndChapter().coerceAtLeast(startChapter)
        // A non-positive end verse means the item runs to the end of its end chapter: use that
        // chapter's last verse number, or the start verse if the chapter has no verses.
        val endVerse = item.resolvedEndVerse().takeIf { it > 0 } ?: bibleModuleRepository
            .withRetainedReadSession(bibleModuleAbbreviation) {
                bibleModuleRepository.loadVerseNumbers(bibleModuleAbbreviation, item.bookNumber, endChapter).lastOrNull() ?: startVerse
            }
        val reference = formatReference(
            moduleAbbreviation = bibleModuleAbbreviation,
            bookNameModuleAbbreviation = bookNameModuleAbbreviation,
            abbreviateBookNames = abbreviateBookNames,
            bookNumber = item.bookNumber,
            startChapter = startChapter,
            startVerse = startVerse,
            endChapter = endChapter,
            endVerse = endVerse,
        ) ?: return null
        // Label: plan abbreviation and day, plus item number and item count when the day has several items.
        val moduleTitle = buildString {
            append(planAbbreviation)
            append(", day ")
            append(day)
            if (dayItems.size > 1) {
                append(" (")
                append(step + 1)
                append('/')
                append(dayItems.size)
                append(')')
            }
        }
        // nextDayIndex is the day value, not its position, which matches the indexOf lookup on the
        // next call.
        return ReadingPlanWidgetPick(
            place = WidgetPlace(
                reference = reference,
                comment = moduleTitle,
                bookNumber = item.bookNumber,
                startChapter = startChapter,
                startVerse = startVerse,
                endChapter = endChapter,
                endVerse = endVerse,
            ),
            nextDayIndex = day,
            nextDayItemIndex = step,
            itemRef = pinnedRef,
        )
    }

    // Builds a numeric reference from the book number rather than a book name. For example, book
    // 10 from 3:5 to 3:7 gives "10 3:5-7", and 3:5 to 4:2 gives "10 3:5-4:2". A blank comment
    // becomes null.
    private fun toWidgetPlace(annotation: Annotation): WidgetPlace {
        val reference = buildString {
            append(annotation.bookNumber)
            append(' ')
            append(annotation.startChapter)
            append(':')
            append(annotation.startVerse)
            if (annotation.startChapter != annotation.endChapter || annotation.startVerse != annotation.endVerse) {
                append('-')
                if (annotation.startChapter != annotation.endChapter) {
                    append(annotation.endChapter).append(':')
                }
                append(annotation.endVerse)
            }
        }
        return WidgetPlace(
            reference = reference,
            comment = annotation.comment.takeIf { it.isNotBlank() },
            bookNumber = annotation.bookNumber,
            startChapter = annotation.startChapter,
            startVerse = annotation.startVerse,
            endChapter = annotation.endChapter,
            endVerse = annotation.endVerse,
        )
    }

    /**
     * Trims the verse text and removes its special markers; [spaceSeparated] is passed through for
     * modules whose content is space-separated.
     */
    private fun stripVerseMarkers(raw: String, spaceSeparated: Boolean): String = BibleVerseSpecialMarkers.removeSpecialMarkers(
        raw.trim(),
        // Only the text is kept: no Strong numbers, morphology or word markers. Space-separated
        // modules get a space where a Strong number was removed, so words stay apart.
        isKeepingStrongNumbers = false,
        isKeepingMorphology = false,
        isForcingSpaceAfterStrongNumber = spaceSeparated,
        isKeepingWordsOfJesus = false,
        isKeepingInsertedWords = false,
    )
}
