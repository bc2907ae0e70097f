package ua.fenvovan.mp.data.memorize.legacy

import ua.fenvovan.mp.data.annotation.legacy.ClassicBookmarksImporter
import ua.fenvovan.mp.domain.memorize.ExerciseCompletion
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizeIds
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.MemorizeProgram
import ua.fenvovan.mp.domain.memorize.legacy.ClassicMemorizeBookmarkRow
import ua.fenvovan.mp.domain.memorize.legacy.ClassicMemorizeCompletionRow
import ua.fenvovan.mp.domain.memorize.legacy.ClassicMemorizeSnapshot

/**
 * Converts a parsed [ClassicMemorizeSnapshot] into an AURA [MemorizeCollection] domain tree.
 *
 * A classic snapshot always lands in exactly one [MemorizeCollection]. Every imported passage
 * gets a fresh id from [newId]. The classic `isSelected` flag marks the selected passage, which
 * is stored in the collection's `selectedBookmarkId` field.
 *
 * Ids and the current time are injected ([newId], [now]) so the function stays a pure
 * input/output transformation for testing.
 */
class ClassicMemorizeImporter(private val newId: () -> String = { MemorizeIds.newId() }) {

    /**
     * @param snapshot the parsed classic data.
     * @param collectionId id assigned to the single resulting collection.
     * @param collectionName defaults to "Main"; a blank name also falls back to "Main".
     * @param now ISO 8601 instant stamped as `createdAt`/`modifiedAt`.
     */
    fun `import`(
        snapshot: ClassicMemorizeSnapshot,
        collectionId: String,
        now: String,
        collectionName: String = "Main",
    ): MemorizeCollection {
        // Maps each classic bookmark id to its new passage id so completions can be linked. If two
        // rows share a classic id, the later one wins and completions attach to it.
        val classicIdToPassageId = mutableMapOf<Int, String>()
        var selectedPassageId: String? = null

        val passages = snapshot.bookmarks.map { row ->
            val passageId = newId()
            classicIdToPassageId[row.classicId] = passageId
            // When several rows are flagged as selected, the last one in snapshot order is kept.
            if (row.isSelected) selectedPassageId = passageId
            toPassage(row, passageId, now)
        }

        // No passage marked as selected: fall back to the first imported passage.
        if (selectedPassageId == null) {
            // With no bookmarks this stays null, so the collection has no selection.
            selectedPassageId = passages.firstOrNull()?.id
        }

        // A completion is dropped when its bookmark was not imported, its exercise name is
        // unknown, or its date fails normalization.
        val completions = snapshot.completions.mapNotNull { row ->
            val passageId = classicIdToPassageId[row.classicBookmarkId] ?: return@mapNotNull null
            val exerciseType = ExerciseType.fromClassicName(row.exerciseType)
                ?: return@mapNotNull null
            val date = normalizeCompletionDate(row.date)
                ?: return@mapNotNull null
            ExerciseCompletion(passageId, exerciseType, date)
        }

        return MemorizeCollection(
            id = collectionId,
            name = collectionName.ifBlank { "Main" },
            selectedPassageId = selectedPassageId,
            passages = passages,
            completions = completions,
        ).withFilledTimestamps(now)
    }

    private fun toPassage(
        row: ClassicMemorizeBookmarkRow,
        passageId: String,
        now: String,
    ): MemorizePassage {
        // A row without a classic program yields a passage with a null program.
        val program = row.program?.let { classicProgram ->
            val completionGoals = mutableMapOf<ExerciseType, Int>().apply {
                classicProgram.dailyCompletionGoals.forEach { (name, goal) ->
                    val type = ExerciseType.fromClassicName(name) ?: return@forEach
                    // Negative goals are stored as 0. Names that resolve to the same type keep the
                    // later goal.
                    put(type, goal.coerceAtLeast(0))
                }
            }.let { parsed ->
                // Backfill to the AURA default so every exercise type has a goal.
                MemorizeProgram.defaultDailyCompletionGoals().forEach { (type, defaultGoal) ->
                    parsed.getOrPut(type) { defaultGoal }
                }
                // getOrPut only fills types the classic program lacked. Parsed goals, including 0,
                // are never overwritten.
                parsed
            }
            // versesPerDay is raised to at least 1 (0 becomes 1). totalVerses is kept at 0 or
            // above.
            MemorizeProgram(
                versesPerDay = classicProgram.versesPerDay.coerceAtLeast(1),
                totalNumberOfVerses = classicProgram.totalNumberOfVerses.coerceAtLeast(0),
                dailyCompletionGoals = completionGoals,
            )
        }

        // An unparseable dateAdded falls back to now, but an unparseable dateMemorized stays null.
        return MemorizePassage(
            id = passageId,
            bookNumber = row.bookNumber,
            startChapter = row.startChapter,
            startVerse = row.startVerse,
            endChapter = row.endChapter,
            endVerse = row.endVerse,
            bibleModuleAbbr = row.bibleModuleAbbr,
            versificationId = classicVersificationId(row.isForRussianNumbering),
            tags = row.tags.map { it.trim() }.filter { it.isNotEmpty() },
            dateAdded = ClassicBookmarksImporter.classicTimestampToIso(row.dateAdded)
                ?: now,
            dateMemorized = ClassicBookmarksImporter.classicTimestampToIso(row.dateMemorized),
            program = program,
        )
    }

    companion object {
        /**
         * The classic `isForRussianNumbering` flag refers to the Russian Synodal numbering
         * scheme ("RST+"). Without that flag the import stores no `versificationId`.
         */
        fun classicVersificationId(isForRussianNumbering: Boolean?): String? =
            if (isForRussianNumbering == true) {
                "RST+"
            } else {
                null
            }

        /**
         * Normalizes [ClassicMemorizeCompletionRow.date]: trims it, strips anything after the
         * `yyyy-MM-dd` day prefix and rejects values that don't fit that shape.
         */
        fun normalizeCompletionDate(raw: String): String? {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return null
            // "yyyy-MM-ddTHH:mm" keeps only "yyyy-MM-dd". Only the length and the dashes at
            // positions 4 and 7 are checked.
            val datePart = trimmed.take(10)
            val isCanonical = datePart.length == 10 &&
                datePart[4] == '-' && datePart[7] == '-'
            return if (isCanonical) datePart else null
        }
    }
}
