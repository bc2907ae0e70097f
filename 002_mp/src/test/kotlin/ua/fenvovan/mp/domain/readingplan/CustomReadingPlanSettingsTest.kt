/*
 * Checks three parts of custom reading plans. Plan settings are written to and read back from
 * string key/value info entries. Some changes force the plan's items to be regenerated. The
 * generator must spread readings over every day. The info round trip normalizes the settings, and
 * restoring a custom book set depends on the list of sets passed in.
 */
package ua.fenvovan.mp.domain.readingplan

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import ua.fenvovan.mp.domain.bookset.BookSetPreset
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet

/** A custom reading plan keeps its settings in the plan file's info table. */
class CustomReadingPlanSettingsTest {
    /**
     * Two custom sets, identified by "a1" and "b2", are needed to restore a custom book-set
     * selection.
     */
    private val sets = listOf(CustomBookSet("a1", "Wisdom", listOf(220, 230, 240)), CustomBookSet("b2", "Paul", listOf(520, 530)))

    @Test
    fun settingsSurviveTheInfoTable() {
        // The padded names and the book list 500,470,0,470 test normalization. Book 0 is dropped,
        // the duplicate 470 is removed and the rest are sorted, giving "470,500".
        val books = ReadingPlanCustomSettings(" MyPlan ", " Gospels first ", BookSetSelection.individual(listOf(500, 470, 0, 470)), 40, breakChapters = true)
        val values = books.toInfoValues()
        assertEquals("0", values[ReadingPlanCustomSettings.INFO_BOOK_SET_INDEX])
        assertEquals("470,500", values[ReadingPlanCustomSettings.INFO_CUSTOM_BOOK_SELECTION])
        // Reading back gives the normalized settings, not the raw ones passed in.
        assertEquals(books.normalized(), ReadingPlanCustomSettings.fromInfoValues("MyPlan", values, durationDays = 40))

        val custom = ReadingPlanCustomSettings("P", bookSet = BookSetSelection.custom("b2"), russianNumbering = true)
        val customValues = custom.toInfoValues(sets)
        // A custom set is stored as index "18" in the info entries and restored by id only when
        // the sets are passed in.
        assertEquals("18", customValues[ReadingPlanCustomSettings.INFO_BOOK_SET_INDEX])
        assertEquals(custom, ReadingPlanCustomSettings.fromInfoValues("P", customValues, sets))
        // Without the sets list, the custom selection falls back to the entire Bible.
        assertEquals(BookSetSelection.entireBible, ReadingPlanCustomSettings.fromInfoValues("P", customValues).bookSet)
        // A bare info map with index "4" restores the New Testament preset.
        assertEquals(BookSetPreset.NEW_TESTAMENT, ReadingPlanCustomSettings.fromInfoValues("P", mapOf("book_set_index" to "4")).bookSet.preset)
    }

    @Test
    fun onlyChangesToTheReadingShapeRegenerateItems() {
        val plan = ReadingPlanCustomSettings("P", durationDays = 1)
        // A new abbreviation, description or duration does not require new items, but a different
        // book set does.
        assertFalse(plan.requiresItemRegeneration(plan.copy(abbreviation = "Q", description = "new", durationDays = 2)))
        assertTrue(plan.requiresItemRegeneration(plan.copy(bookSet = BookSetSelection.preset(BookSetPreset.GOSPELS))))
        // 1189 chapters suggest 365 days and 89 chapters suggest 30.
        assertEquals(365, ReadingPlanCustomSettings.suggestedDurationDays(1189))
        assertEquals(30, ReadingPlanCustomSettings.suggestedDurationDays(89))
    }

    /**
     * The timeout makes a generator that never finishes fail instead of hanging the run.
     */
    @Test(timeout = 10_000)
    fun splitHintBeforeTheDaysStartStillFillsEveryDay() {
        val outline = ReadingPlanBibleOutline(
            listOf(ReadingPlanBibleOutline.Book(10, listOf(ReadingPlanBibleOutline.Chapter(1, 10), ReadingPlanBibleOutline.Chapter(2, 100)))),
        )
        // Chapter 1 has 10 verses and chapter 2 has 100. The only split hint is at verse 11 of
        // chapter 2.
        val hints = ReadingPlanSplitHints { _, chapter, _ -> if (chapter == 2) setOf(11) else emptySet() }
        val items = ReadingPlanGenerator.generate("P", outline, durationDays = 4, breakChaptersRequested = false, splitHints = hints)
        // Each of the 4 days receives at least one item.
        assertEquals(listOf(1, 2, 3, 4), items.map { it.day }.distinct())
    }
}
