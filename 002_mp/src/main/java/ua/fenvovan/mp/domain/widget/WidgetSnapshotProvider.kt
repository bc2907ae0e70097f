package ua.fenvovan.mp.domain.widget

import kotlin.random.Random

import ua.fenvovan.mp.domain.bible.randomverse.RandomBiblePositionGenerator
import ua.fenvovan.mp.domain.bookset.CustomBookSet

/**
 * Builds [WidgetSnapshot]s. It bridges the [RandomBiblePositionGenerator] (random-verse mode) and
 * the platform content source ([WidgetContentAccess]).
 */
class WidgetSnapshotProvider(
    private val contentAccess: WidgetContentAccess,
    private val randomVerseGenerator: RandomBiblePositionGenerator
) {

    /** Result of a refresh: the updated [instance] and the [snapshot] to render. */
    data class Result(
        val instance: WidgetInstance,
        /** Null when nothing could be shown (no module, nothing picked, no verse text). */
        val snapshot: WidgetSnapshot?
    )

    /** Load current content without moving the cursor. */
    suspend fun refresh(
        instance: WidgetInstance,
        customBookSets: List<CustomBookSet> = emptyList(),
        random: Random = Random.Default
    ): Result = when (instance.mode) {
        /**
         * moveBy 0 reloads the current item. advance and retreat pass 1 and -1.
         */
        WidgetMode.RANDOM_VERSE -> refreshRandomVerse(instance, customBookSets, random, moveBy = 0)
        WidgetMode.ANNOTATIONS -> refreshAnnotations(instance, moveBy = 0)
        WidgetMode.READING_PLAN -> refreshReadingPlan(instance, moveBy = 0)
    }

    /** Show the next item. */
    suspend fun advance(
        instance: WidgetInstance,
        customBookSets: List<CustomBookSet> = emptyList(),
        random: Random = Random.Default
    ): Result = when (instance.mode) {
        WidgetMode.RANDOM_VERSE -> refreshRandomVerse(instance, customBookSets, random, moveBy = 1)
        WidgetMode.ANNOTATIONS -> refreshAnnotations(instance, moveBy = 1)
        WidgetMode.READING_PLAN -> refreshReadingPlan(instance, moveBy = 1)
    }

    /** Show the item back one step. */
    suspend fun retreat(
        instance: WidgetInstance,
        customBookSets: List<CustomBookSet> = emptyList(),
        random: Random = Random.Default
    ): Result = when (instance.mode) {
        WidgetMode.RANDOM_VERSE -> refreshRandomVerse(instance, customBookSets, random, moveBy = -1)
        WidgetMode.ANNOTATIONS -> refreshAnnotations(instance, moveBy = -1)
        WidgetMode.READING_PLAN -> refreshReadingPlan(instance, moveBy = -1)
    }

    /**
     * Reload after the configuration settings change. A random-verse scope change resets its
     * history; a random-annotation scope change resets its history; changing the reading plan
     * resets the alignment.
     */
    suspend fun applySettings(
        previous: WidgetInstance,
        next: WidgetInstance,
        customBookSets: List<CustomBookSet> = emptyList(),
        random: Random = Random.Default
    ): Result {
        // Both scope checks compare the normalized next against previous as given.
        var adjusted = next.normalized()
        if (adjusted.mode == WidgetMode.RANDOM_VERSE &&
            previous.randomVerseScopeKey() != adjusted.randomVerseScopeKey()
        ) {
            // The verse history is reset only in random-verse mode. The annotation history below
            // is reset on any scope change, whatever the mode.
            adjusted = adjusted.copy(randomVerseHistory = RandomVerseHistory())
        }
        if (previous.randomAnnotationScopeKey() != adjusted.randomAnnotationScopeKey()) {
            adjusted = adjusted.copy(randomAnnotationHistory = RandomVerseHistory())
        }
        // A case-only change of the plan abbreviation keeps the aligned day.
        if (!adjusted.readingPlanAbbreviation.equals(previous.readingPlanAbbreviation, ignoreCase = true)) {
            // Different plan: clear the aligned day and the cursors so refreshReadingPlan starts from the plan's current day.
            adjusted = adjusted.copy(readingPlanAlignedDay = 0, dayIndex = 0, dayItemIndex = 0)
        }
        // moveBy 0: an emptied random history gets its first place generated here, and a reading
        // plan with a cleared marker realigns.
        return refresh(adjusted, customBookSets, random)
    }

    /**
     * The widget configuration screen's live preview: a place from the configured Bible module
     * rendered with [sampleComment] as its comment, without touching the live widget's stepping
     * cursors. Returns null when nothing could be loaded.
     */
    suspend fun appearancePreview(
        instance: WidgetInstance,
        verseCount: Int = 3,
        sampleComment: String? = null
    ): WidgetSnapshot? {
        val normalized = instance.normalized()
        val place = contentAccess.loadAppearancePreviewPlace(
            moduleAbbreviation = normalized.bibleModuleAbbreviation,
            bookNameModuleAbbreviation = normalized.bibleModuleAbbreviationForBookNames,
            abbreviateBookNames = normalized.abbreviateBookNames,
            verseCount = verseCount
        ) ?: return null
        // A blank sample comment keeps the comment the loaded place already carries.
        val previewPlace = if (sampleComment.isNullOrBlank()) place else place.copy(comment = sampleComment)
        // The preview never enables Previous and has no reading-plan item, so a tap does not point
        // into a plan.
        return buildSnapshot(normalized, previewPlace, previousEnabled = false, readingPlanItem = null)
    }

    private suspend fun refreshRandomVerse(
        instance: WidgetInstance,
        customBookSets: List<CustomBookSet>,
        random: Random,
        moveBy: Int
    ): Result {
        val bibleModule = instance.bibleModuleAbbreviation.trim()
        // An empty module returns the instance as given, so the history is neither normalized nor
        // moved.
        if (bibleModule.isEmpty()) return Result(instance, snapshot = null)

        var history = instance.randomVerseHistory.normalized()
        // The reference currently meant to be on screen (undo walks back, advance moves forward/generates).
        val currentPlace: WidgetPlace? = when {
            moveBy < 0 -> {
                // Retreat first, then show whatever the history now points at. This is null if
                // there is nothing to show.
                history = history.retreat()
                history.current()
            }
            moveBy > 0 -> {
                // A new range is rolled only at the tip or on an empty history. Inside the
                // history, null is passed, so stepping forward re-shows stored places without
                // consuming the random source.
                val place = if (history.isAtTip() || history.places.isEmpty()) generateRandomPlace(instance, customBookSets, random) else null
                val (newHistory, shown) = history.advance(place)
                history = newHistory
                shown
            }
            else -> if (history.places.isEmpty()) {
                // First generation on a widget with an empty history.
                val place = generateRandomPlace(instance, customBookSets, random)
                val (newHistory, shown) = history.advance(place)
                history = newHistory
                shown
            } else history.current()
        }
        // The history is stored even when there is nothing to show, so a retreat or advance
        // already taken is kept.
        val newInstance = instance.copy(randomVerseHistory = history).normalized()
        if (currentPlace == null) return Result(newInstance, snapshot = null)
        return Result(newInstance, buildSnapshot(newInstance, currentPlace, previousEnabled = true, readingPlanItem = null))
    }

    /**
     * Generate one fresh random place honoring [WidgetInstance.randomVerse]'s range, or null if no
     * range or reference could be produced.
     */
    private suspend fun generateRandomPlace(
        instance: WidgetInstance,
        customBookSets: List<CustomBookSet>,
        random: Random
    ): WidgetPlace? {
        val bibleModule = instance.bibleModuleAbbreviation.trim()
        val range = randomVerseGenerator.generateRange(
            moduleAbbreviation = bibleModule,
            currentBookNumber = null,
            preferences = instance.randomVerse,
            customBookSets = customBookSets,
            random = random
        ) ?: return null
        // A range without a verse number starts at verse 1. Both chapter fields take
        // range.start.chapterNumber, so the place stays within one chapter.
        val startVerse = range.start.verseNumber ?: 1
        val endVerse = range.endVerseNumberInclusive
        val reference = contentAccess.formatReference(
            moduleAbbreviation = bibleModule,
            bookNameModuleAbbreviation = instance.bibleModuleAbbreviationForBookNames,
            abbreviateBookNames = instance.abbreviateBookNames,
            bookNumber = range.start.bookNumber,
            startChapter = range.start.chapterNumber,
            startVerse = startVerse,
            endChapter = range.start.chapterNumber,
            endVerse = endVerse
        ) ?: return null
        return WidgetPlace(
            reference = reference,
            comment = null,
            bookNumber = range.start.bookNumber,
            startChapter = range.start.chapterNumber,
            startVerse = startVerse,
            endChapter = range.start.chapterNumber,
            endVerse = endVerse
        )
    }

    private suspend fun refreshAnnotations(instance: WidgetInstance, moveBy: Int): Result {
        // A random-order annotation widget rolls a fresh annotation each Next (instead of stepping a
        // cursor) and keeps a back history, reusing the random-verse flipper semantics.
        if (instance.annotationOrder == WidgetAnnotationOrder.RANDOM) {
            // Random order keeps its own back history and does not use the stepping cursor path
            // below.
            return refreshRandomAnnotation(instance, moveBy)
        }
        val pick = contentAccess.loadAnnotationPlace(
            collectionId = instance.annotationCollectionId,
            categoryId = instance.annotationCategoryId,
            order = instance.annotationOrder,
            currentIndex = instance.annotationIndex,
            moveBy = moveBy
        ) ?: return Result(instance, snapshot = null)
        // Format the reference against the configured module; if that fails keep the pick's own place.
        val place = withFormattedReference(instance, pick.place) ?: pick.place
        // The cursor is taken from the pick, so the next call continues from where this load
        // ended.
        val newInstance = instance.copy(annotationIndex = pick.nextIndex).normalized()
        return Result(newInstance, buildSnapshot(newInstance, place, previousEnabled = true, readingPlanItem = null))
    }

    /**
     * Random-order annotation step. Reuses the random-verse history pattern (a [RandomVerseHistory]
     * that the flipper walks back/forward): Next rolls a fresh annotation only at the tip, and
     * Previous re-shows the one before it.
     */
    private suspend fun refreshRandomAnnotation(instance: WidgetInstance, moveBy: Int): Result {
        var annotationIndex = instance.annotationIndex
        var history = instance.randomAnnotationHistory.normalized()
        // Empty history: roll the first random annotation.
        if (history.places.isEmpty()) {
            // The first roll uses pickMoveBy 0, the same as the first pick in a non-random load.
            val (newIndex, newHistory) = pickAndAppendRandomAnnotation(instance, annotationIndex, history, pickMoveBy = 0)
            annotationIndex = newIndex
            history = newHistory
        } else if (moveBy > 0 && history.isAtTip()) {
            // Next at the tip rolls a fresh random annotation; otherwise step the flipper
            // (Previous, or Next within history).
            val (newIndex, newHistory) = pickAndAppendRandomAnnotation(instance, annotationIndex, history, pickMoveBy = moveBy)
            annotationIndex = newIndex
            history = newHistory
        } else if (moveBy > 0) {
            // Only the moved history is kept. The place to show is read back through current()
            // below.
            history = history.advance(null).first
        } else if (moveBy < 0) {
            history = history.retreat()
        }
        val newInstance = instance.copy(
            annotationIndex = annotationIndex,
            randomAnnotationHistory = history
        ).normalized()
        // The cursor and history are stored even when the history is still empty, for example when
        // the first pick returned null.
        val current = history.current() ?: return Result(newInstance, snapshot = null)
        // Format the reference against the configured module; if that fails keep the stored place.
        val place = withFormattedReference(newInstance, current) ?: current
        return Result(newInstance, buildSnapshot(newInstance, place, previousEnabled = true, readingPlanItem = null))
    }

    /**
     * Load a random annotation and append it to [history] as a fresh forward step. Returns the
     * updated cursor and history, or both unchanged if nothing was picked.
     */
    private suspend fun pickAndAppendRandomAnnotation(
        instance: WidgetInstance,
        annotationIndex: Int,
        history: RandomVerseHistory,
        pickMoveBy: Int
    ): Pair<Int, RandomVerseHistory> {
        val pick = contentAccess.loadAnnotationPlace(
            collectionId = instance.annotationCollectionId,
            categoryId = instance.annotationCategoryId,
            order = WidgetAnnotationOrder.RANDOM,
            currentIndex = annotationIndex,
            moveBy = pickMoveBy
        ) ?: return annotationIndex to history
        return pick.nextIndex to history.advance(pick.place).first
    }

    /**
     * Format [place]'s verse reference against the instance's configured Bible module, returning a
     * copy carrying it, or null if there is no module or the reference could not be formatted (the
     * caller falls back to the original place). The location is kept as-is — it still backs the tap.
     */
    private suspend fun withFormattedReference(instance: WidgetInstance, place: WidgetPlace): WidgetPlace? {
        val bibleModule = instance.bibleModuleAbbreviation.trim()
        // Without a module there is no formatting, and callers keep the place's stored reference.
        if (bibleModule.isEmpty()) return null
        val reference = contentAccess.formatReference(
            moduleAbbreviation = bibleModule,
            bookNameModuleAbbreviation = instance.bibleModuleAbbreviationForBookNames,
            abbreviateBookNames = instance.abbreviateBookNames,
            bookNumber = place.bookNumber,
            startChapter = place.startChapter,
            startVerse = place.startVerse,
            endChapter = place.endChapter,
            endVerse = place.endVerse
        ) ?: return null
        return place.copy(reference = reference)
    }

    private suspend fun refreshReadingPlan(instance: WidgetInstance, moveBy: Int): Result {
        val planAbbreviation = instance.readingPlanAbbreviation.trim()
        if (planAbbreviation.isEmpty()) return Result(instance, snapshot = null)

        // If the plan's current day has changed since we last looked, realign to it before loading;
        // a realigned load does not move.
        val aligned = alignToReadingPlanCurrentDay(instance, planAbbreviation)
        // Identity, not equality: alignToReadingPlanCurrentDay returns the same object when
        // nothing changed. After a realignment the step is forced to 0, so Next or Previous first
        // shows the plan's current day's first item instead of moving past it.
        val step = if (aligned !== instance) 0 else moveBy
        val pick = contentAccess.loadReadingPlanPlace(
            planAbbreviation = planAbbreviation,
            dayIndex = aligned.dayIndex,
            dayItemIndex = aligned.dayItemIndex,
            moveBy = step,
            bibleModuleAbbreviation = instance.bibleModuleAbbreviation,
            bookNameModuleAbbreviation = instance.bibleModuleAbbreviationForBookNames,
            abbreviateBookNames = instance.abbreviateBookNames
        ) ?: return Result(instance, snapshot = null)
        // Built from aligned, so the updated alignment marker is stored together with the new day
        // and item cursors.
        val newInstance = aligned.copy(
            dayIndex = pick.nextDayIndex,
            dayItemIndex = pick.nextDayItemIndex
        ).normalized()
        return Result(newInstance, buildSnapshot(newInstance, pick.place, previousEnabled = true, readingPlanItem = pick.itemRef))
    }

    /**
     * If the plan's stored current day differs from the widget's last-aligned day, return the
     * instance realigned to that day's first item with the aligned marker updated. Idempotent: a
     * later call finds the marker caught up and returns [instance] unchanged.
     */
    private suspend fun alignToReadingPlanCurrentDay(
        instance: WidgetInstance,
        planAbbreviation: String
    ): WidgetInstance {
        // With no known current day there is no realignment, and the caller steps by moveBy as
        // usual.
        val currentDay = contentAccess.loadReadingPlanCurrentDay(planAbbreviation) ?: return instance
        // A current day equal to the marker leaves the instance untouched. This includes a current
        // day of 0 right after applySettings cleared the marker to 0.
        if (currentDay == instance.readingPlanAlignedDay) return instance
        return instance.copy(dayIndex = currentDay, dayItemIndex = 0, readingPlanAlignedDay = currentDay)
    }

    // ---- rendering ---------------------------------------------------------------------------

    private suspend fun buildSnapshot(
        instance: WidgetInstance,
        place: WidgetPlace,
        previousEnabled: Boolean,
        readingPlanItem: WidgetReadingPlanItemRef? = null
    ): WidgetSnapshot? {
        // Every mode needs a Bible module to render, so an empty abbreviation yields no snapshot
        // even for annotations and reading plans.
        val bibleModule = instance.bibleModuleAbbreviation.trim()
        if (bibleModule.isEmpty()) return null
        val bodies = contentAccess.loadVerseLines(
            moduleAbbreviation = bibleModule,
            bookNumber = place.bookNumber,
            startChapter = place.startChapter,
            startVerse = place.startVerse,
            endChapter = place.endChapter,
            endVerse = place.endVerse
        )
        // No verse text gives a null snapshot, while callers still return the moved cursors in
        // their Result.
        if (bodies.isNullOrEmpty()) return null
        // Each line carries its own leading number label, if any.
        val verseLines = bodies.map { body ->
            WidgetVerseLine(
                text = body.text,
                kind = WidgetVerseLineKind.VERSE,
                leadingNumber = body.leadingNumber?.toString()
            )
        }
        val referenceLine = WidgetVerseLine(place.reference, kind = WidgetVerseLineKind.REFERENCE)
        val comment = place.comment
        // A blank comment produces no line instead of an empty one.
        val commentLine = if (comment != null && comment.isNotBlank()) {
            WidgetVerseLine(comment, kind = WidgetVerseLineKind.COMMENT)
        } else {
            null
        }
        // Reference and comment go above the verses, or below them in reverse order when
        // [WidgetAppearance.ancillaryInfoBelow] is set.
        val ancillary = listOfNotNull(referenceLine, commentLine)
        val lines = if (instance.appearance.ancillaryInfoBelow) {
            // Below mode reverses the ancillary lines so the reference ends up last. With a
            // reference R, comment C and verses v1 and v2: above gives [R, C, v1, v2], below gives
            // [v1, v2, C, R].
            verseLines + ancillary.reversed()
        } else {
            ancillary + verseLines
        }
        return WidgetSnapshot(
            instanceId = instance.id,
            lines = lines,
            previousEnabled = previousEnabled && !instance.appearance.invisibleNextAndPreviousButton,
            tap = WidgetTapPayload(
                instanceId = instance.id,
                moduleAbbreviation = bibleModule,
                bookNumber = place.bookNumber,
                chapterNumber = place.startChapter,
                verseNumber = place.startVerse,
                profilePathToActivate = instance.profilePathToActivateOnTap,
                readingPlanItem = readingPlanItem
            ),
            appearance = instance.appearance.normalized()
        )
    }
}
