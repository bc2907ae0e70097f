/*
 * Splits combined storage verses into separate display verses using per-verse plans, either for a
 * whole module chapter or for a keyed map of verse texts. apply walks a chapter's verses and asks
 * for a plan for each one. It splits the planned verses' HTML, numbers the parts through
 * moduleDisplayVerses, and drops later empty rows whose numbers a split already took.
 * applySplitPlansToVerseTexts resolves each key to a storage verse and part index, loads any
 * missing storage texts through its callback, splits each storage text once and writes the parts
 * under the display keys. isEffectivelyEmpty decides which rows count as empty in both paths.
 */
package ua.fenvovan.mp.domain.bible.versification

import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter
import ua.fenvovan.mp.domain.bible.module.BibleModuleVerse

/**
 * Applies combined-verse split plans to module chapters and verse texts.
 */
object BibleChapterVersificationSplitter {
    /**
     * Matches any angle-bracket tag so isEffectivelyEmpty judges only the visible text.
     */
    private val TAG_RE = Regex("<[^>]+>")
    /**
     * Sets how far back the search for a storage verse reaches; for display verse 20 it checks
     * storage verses 19 down to 4.
     */
    private const val MAX_SPLIT_LOOKBACK = 16

    suspend fun apply(
        chapter: BibleModuleChapter,
        planForVerse: suspend (storageVerse: Int) -> VersificationVerseSplitPlan?,
    ): BibleModuleChapter {
        // Holds display numbers taken by split parts; a later row with such a number is dropped
        // only if it is empty, so a row with real text is still kept.
        val absorbedDisplayVerses = mutableSetOf<Int>()
        val out = ArrayList<BibleModuleVerse>(chapter.verses.size)

        for (verse in chapter.verses) {
            val plan = planForVerse(verse.verseNumber)
            // A plan for another storage chapter is ignored, so the verse passes through
            // unchanged.
            if (plan == null || plan.storageChapter != chapter.chapterNumber) {
                if (verse.verseNumber in absorbedDisplayVerses && isEffectivelyEmpty(verse.text)) {
                    continue
                }
                out += verse
                continue
            }

            val parts = VersificationCombinedVerseSplitter.splitHtml(verse.text, plan)
            // Example: storage verse 5 split into 3 parts, with verse 6 missing and verse 7
            // holding text, yields display numbers 5, 6, 7.
            val displayNumbers = moduleDisplayVerses(chapter, verse.verseNumber, parts.size)
            for ((index, part) in parts.withIndex()) {
                val displayNumber = displayNumbers[index]
                // Each part keeps its storage verse number so a display verse can be traced back
                // to its stored row.
                out += BibleModuleVerse(
                    verseNumber = displayNumber,
                    text = part,
                    storageVerseNumber = verse.verseNumber,
                )
                if (displayNumber != verse.verseNumber) {
                    absorbedDisplayVerses += displayNumber
                }
            }
        }

        return chapter.copy(verses = out)
    }

    suspend fun applySplitPlansToVerseTexts(
        texts: MutableMap<NativeVerseKey, String>,
        keys: Collection<NativeVerseKey>,
        planFor: suspend (bookNumber: Int, chapterNumber: Int, storageVerse: Int) -> VersificationVerseSplitPlan?,
        loadTexts: suspend (Collection<NativeVerseKey>) -> Map<NativeVerseKey, String>,
    ) {
        if (keys.isEmpty()) return

        data class Assignment(
            val displayKey: NativeVerseKey,
            val storageKey: NativeVerseKey,
            val partIndex: Int,
            val plan: VersificationVerseSplitPlan,
        )

        val assignments = ArrayList<Assignment>(keys.size)
        val storageKeysNeeded = mutableSetOf<NativeVerseKey>()

        // distinct prevents duplicate assignments and repeated plan lookups for repeated keys.
        for (key in keys.distinct()) {
            val segment = key.segmentNumber
            /**
             * A segmented key names its part directly, so segment 2 means part index 1; the
             * continue stops a segmented key from falling back to the lookback search.
             */
            if (segment != null && segment >= 1) {
                val storageKey = key.forStorageLookup()
                val plan = planFor(key.bookNumber, key.chapterNumber, key.verseNumber)
                if (plan != null && plan.storageChapter == key.chapterNumber) {
                    val partIndex = segment - 1
                    if (partIndex in plan.parts.indices) {
                        storageKeysNeeded += storageKey
                        assignments += Assignment(key, storageKey, partIndex, plan)
                    }
                }
                continue
            }

            val directPlan = planFor(key.bookNumber, key.chapterNumber, key.verseNumber)
            if (directPlan != null && directPlan.storageChapter == key.chapterNumber) {
                storageKeysNeeded += key
                // A verse with its own plan takes part 0, the text kept under its own number.
                assignments += Assignment(key, key, 0, directPlan)
                continue
            }

            // No plan of its own: look back for a combined storage verse whose plan covers this display verse.
            val highestStorage = (key.verseNumber - 1).coerceAtLeast(0)
            val lowestStorage = (key.verseNumber - MAX_SPLIT_LOOKBACK).coerceAtLeast(0)
            for (storageVerse in highestStorage downTo lowestStorage) {
                val plan = planFor(key.bookNumber, key.chapterNumber, storageVerse) ?: continue
                if (plan.storageChapter != key.chapterNumber) continue
                // Example: display verse 8 with a plan at storage verse 6 maps to part index 2,
                // valid only if the plan has three or more parts; the nearest storage verse wins
                // because of the break.
                val partIndex = key.verseNumber - storageVerse
                if (partIndex !in plan.parts.indices) continue
                val storageKey = NativeVerseKey(key.bookNumber, key.chapterNumber, storageVerse)
                storageKeysNeeded += storageKey
                assignments += Assignment(key, storageKey, partIndex, plan)
                break
            }
        }

        if (assignments.isEmpty()) return

        // Only storage texts absent from the map are loaded, and they are stored in texts as well.
        val missingStorage = storageKeysNeeded.filter { it !in texts }
        if (missingStorage.isNotEmpty()) {
            texts.putAll(loadTexts(missingStorage))
        }

        val partsByStorageKey = HashMap<NativeVerseKey, List<String>>(storageKeysNeeded.size)
        for (assignment in assignments) {
            // Each storage text is split once, even when several display keys share it; a missing
            // or empty storage text yields no parts, so its display keys keep their old text.
            if (partsByStorageKey.containsKey(assignment.storageKey)) continue
            val html = texts[assignment.storageKey] ?: continue
            if (isEffectivelyEmpty(html)) continue
            partsByStorageKey[assignment.storageKey] =
                VersificationCombinedVerseSplitter.splitHtml(html, assignment.plan)
        }

        for (assignment in assignments) {
            val parts = partsByStorageKey[assignment.storageKey] ?: continue
            val part = parts.getOrNull(assignment.partIndex) ?: continue
            texts[assignment.displayKey] = part
        }
    }

    /**
     * Storage verse 10, segment 3 with four parts gives 12, and segment 9 is clamped to the last
     * part, giving 13; a null or first segment, or fewer than two parts, gives 10.
     */
    fun moduleDisplayVerseNumber(
        storageVerse: Int,
        segmentNumber: Int?,
        partCount: Int,
    ): Int {
        if (segmentNumber == null || segmentNumber <= 1 || partCount < 2) {
            return storageVerse
        }
        val partIndex = (segmentNumber - 1).coerceIn(0, partCount - 1)
        return storageVerse + partIndex
    }

    /** Display verse numbers for each split part: following missing or empty rows first, then a continuous range. */
    internal fun moduleDisplayVerses(
        chapter: BibleModuleChapter,
        storageVerse: Int,
        partCount: Int,
    ): List<Int> {
        require(partCount >= 1) { "partCount must be >= 1" }
        if (partCount == 1) return listOf(storageVerse)

        val byVerseNumber = chapter.verses.associateBy { it.verseNumber }
        val display = ArrayList<Int>(partCount)
        display += storageVerse
        var nextVerse = storageVerse + 1
        // Claims consecutive following numbers whose rows are missing or empty, stopping at the
        // first row with text.
        while (display.size < partCount) {
            val existing = byVerseNumber[nextVerse]
            if (existing == null || isEffectivelyEmpty(existing.text)) {
                display += nextVerse
                nextVerse++
                continue
            }
            break
        }
        // The remaining parts take storageVerse plus their position, even where those numbers
        // already hold text.
        while (display.size < partCount) {
            display += storageVerse + display.size
        }
        return display
    }

    /**
     * Group markers are stripped before tags, and non-breaking spaces count as blank, so
     * markup-only text counts as empty.
     */
    internal fun isEffectivelyEmpty(html: String): Boolean {
        val stripped = VersificationCombinedVerseSplitter.stripGroupMarkers(html)
        val text = TAG_RE.replace(stripped, "")
            .replace('\u00A0', ' ')
        return text.isBlank()
    }
}
