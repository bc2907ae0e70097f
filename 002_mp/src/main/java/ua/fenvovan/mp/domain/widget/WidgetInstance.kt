/*
 * Holds the settings of one widget as an immutable value: its platform widget id, display mode and
 * appearance, Bible module, random-verse preferences and history, annotation selection and
 * reading-plan position. Changes are made through copy. normalized() returns a cleaned copy:
 * strings are trimmed, counts are clamped and a blank id is replaced by one from newId() in the
 * companion. The two scope-key methods flatten the settings that shape a random pick into
 * pipe-separated strings, one string per selection.
 */
package ua.fenvovan.mp.domain.widget

import kotlin.random.Random
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences

data class WidgetInstance(
    val id: String,
    val androidAppWidgetId: Int? = null,
    val iosConfigurationId: String? = null,
    val mode: WidgetMode = WidgetMode.RANDOM_VERSE,
    val appearance: WidgetAppearance = WidgetAppearance(),
    val bibleModuleAbbreviation: String = "",
    val bibleModuleAbbreviationForBookNames: String? = null,
    val abbreviateBookNames: Boolean = false,
    val numberOfUpdatesPerDay: Int = 1,
    val profilePathToActivateOnTap: String? = null,
    val randomVerse: RandomVersePreferences = RandomVersePreferences.DEFAULT,
    val randomVerseHistory: RandomVerseHistory = RandomVerseHistory(),
    val annotationCollectionId: String = DEFAULT_ANNOTATION_COLLECTION_ID,
    val annotationCategoryId: String = "",
    val annotationOrder: WidgetAnnotationOrder = WidgetAnnotationOrder.RANDOM,
    val annotationIndex: Int = -1,
    val randomAnnotationHistory: RandomVerseHistory = RandomVerseHistory(),
    val readingPlanAbbreviation: String = "",
    val dayIndex: Int = 0,
    val dayItemIndex: Int = 0,
    val readingPlanAlignedDay: Int = 0,
) {
    /**
     * Mode, abbreviateBookNames, annotationOrder, annotationIndex and both platform ids pass
     * through unchanged. Appearance, the preferences and both histories are cleaned by their own
     * normalized() methods.
     */
    fun normalized(): WidgetInstance {
        // A blank or whitespace-only id gets a fresh random one, so the result always has a
        // 16-character id when the original was blank.
        val normalizedId = id.trim().ifEmpty { newId() }
        val normalizedAppearance = appearance.normalized()
        val normalizedBibleModuleAbbreviation = bibleModuleAbbreviation.trim()
        // Optional strings that trim to empty become null rather than an empty string; for
        // example, " " gives null.
        val normalizedBookNamesAbbreviation = bibleModuleAbbreviationForBookNames
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // Clamps to the range 1 to 24, so 0 becomes 1 and 30 becomes 24.
        val normalizedUpdatesPerDay = numberOfUpdatesPerDay.coerceIn(1, 24)
        val normalizedProfilePath = profilePathToActivateOnTap
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val normalizedPreferences = randomVerse.normalized()
        val normalizedHistory = randomVerseHistory.normalized()
        // A blank collection falls back to DEFAULT_ANNOTATION_COLLECTION_ID instead of staying
        // empty.
        val normalizedCollectionId = annotationCollectionId.trim()
            .ifEmpty { DEFAULT_ANNOTATION_COLLECTION_ID }
        val normalizedCategoryId = annotationCategoryId.trim()
        // The day indices are clamped at zero, so -3 becomes 0.
        return copy(
            id = normalizedId,
            appearance = normalizedAppearance,
            bibleModuleAbbreviation = normalizedBibleModuleAbbreviation,
            bibleModuleAbbreviationForBookNames = normalizedBookNamesAbbreviation,
            numberOfUpdatesPerDay = normalizedUpdatesPerDay,
            profilePathToActivateOnTap = normalizedProfilePath,
            randomVerse = normalizedPreferences,
            randomVerseHistory = normalizedHistory,
            annotationCollectionId = normalizedCollectionId,
            annotationCategoryId = normalizedCategoryId,
            randomAnnotationHistory = randomAnnotationHistory.normalized(),
            readingPlanAbbreviation = readingPlanAbbreviation.trim(),
            dayIndex = dayIndex.coerceAtLeast(0),
            dayItemIndex = dayItemIndex.coerceAtLeast(0),
            readingPlanAlignedDay = readingPlanAlignedDay.coerceAtLeast(0),
        )
    }

    /**
     * Joins the module and the random-verse fields in a fixed order, with '|' between them.
     * Numbers and flags appear in their toString form, and a missing preset or custom set becomes
     * an empty segment. The module is trimmed here, so the key does not depend on normalized()
     * having run first.
     */
    fun randomVerseScopeKey(): String = buildString {
        append(bibleModuleAbbreviation.trim())
        append('|')
        append(randomVerse.inSingleChapter)
        append('|')
        append(randomVerse.bookSet.preset?.storageKey.orEmpty())
        append('|')
        append(randomVerse.bookSet.customSetId.orEmpty())
        append('|')
        // Book numbers keep their list order, so the same books in a different order give a
        // different key.
        append(randomVerse.bookSet.individualBookNumbers.joinToString(","))
        append('|')
        append(randomVerse.singleChapterBookNumber)
        append('|')
        append(randomVerse.singleChapterChapterNumber)
        append('|')
        append(randomVerse.singleChapterRussianNumbering)
        append('|')
        append(randomVerse.firstVerseOfRandomChapter)
        append('|')
        append(randomVerse.fromSentenceBeginning)
    }

    /**
     * For collection " bookmarks ", an empty category and an order whose storage key is K, the
     * result is "bookmarks||K".
     */
    fun randomAnnotationScopeKey(): String = buildString {
        append(annotationCollectionId.trim())
        append('|')
        append(annotationCategoryId.trim())
        append('|')
        append(annotationOrder.toStorageKey())
    }

    companion object {
        const val DEFAULT_ANNOTATION_COLLECTION_ID = "bookmarks"

        private const val HEX = "0123456789abcdef"

        // 16 random lowercase hex characters
        fun newId(): String {
            return buildString(16) {
                repeat(16) {
                    // Random.nextInt(16) yields 0 to 15, so every index falls within HEX.
                    append(HEX[Random.nextInt(HEX.length)])
                }
            }
        }
    }
}
