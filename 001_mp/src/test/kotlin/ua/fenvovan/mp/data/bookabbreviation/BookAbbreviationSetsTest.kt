/*
 * Tests FileBookAbbreviationSetRepository on a fresh temporary root given through
 * DesktopAppFileSystem, and the static resolution helpers of BookAbbreviationSet. Sets are saved,
 * renamed, copied, listed and loaded, with outcomes reported as SettingsLoadResult values. An
 * unreadable set file is reported as failed and moved aside under a new name.
 */
package ua.fenvovan.mp.data.bookabbreviation

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.common.port.DesktopAppFileSystem
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSet
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult

/** User book-abbreviation sets live in user/abbreviations and override the module's short names. */
class BookAbbreviationSetsTest {
    /**
     * Each repository works in its own new temporary directory.
     */
    private val root = Files.createTempDirectory("abbreviations")
    private val repository = FileBookAbbreviationSetRepository(DesktopAppFileSystem(root))
    private val english = BookAbbreviationSet(
        name = "short",
        language = "en",
        abbreviationByBookNumber = mapOf(10 to "Gn", 470 to "Mt"),
    )

    @Test
    fun setIsSavedRenamedAndCopied() = runBlocking<Unit> {
        // Saved as " short " but loaded as "short" and equal to the original, so names are trimmed
        // on save.
        repository.saveSet(english.copy(name = " short "))
        assertEquals(english, (repository.loadSet("short") as SettingsLoadResult.Loaded).value)

        repository.saveSetReplacing("short", english.copy(name = "Mine"))
        repository.copySet("Mine", "another")
        // "another" comes before "Mine" although a plain string sort puts capital "M" first, so
        // the names are listed ignoring case.
        assertEquals(listOf("another", "Mine"), repository.listSetNames())
        assertTrue(repository.loadSet("short") is SettingsLoadResult.NotFound)
        // Copying onto a name that already exists throws IllegalStateException.
        assertFailsWith<IllegalStateException> { repository.copySet("Mine", "another") }
    }

    @Test
    fun loadedSetsFollowLaterSaves() = runBlocking<Unit> {
        repository.saveSet(english)
        assertEquals("Gn", repository.loadSets(listOf("short")).single().abbreviationByBookNumber[10])

        repository.saveSet(english.copy(abbreviationByBookNumber = mapOf(10 to "Ge")))
        // loadSets sees the second save, "Ge" replacing "Gn", so it reads the current file each
        // time.
        assertEquals("Ge", repository.loadSets(listOf("short")).single().abbreviationByBookNumber[10])
    }

    @Test
    fun unreadableSetFailsAndIsKeptAside() = runBlocking<Unit> {
        val folder = Files.createDirectories(root.resolve("user/abbreviations"))
        // A set file whose content is not valid JSON.
        Files.writeString(folder.resolve("bad.abbreviations.json"), "{ not json")

        assertTrue(repository.loadSet("bad") is SettingsLoadResult.Failed)
        assertTrue(repository.loadSets(listOf("bad")).isEmpty())
        // The bad file's content is kept unchanged under the ".broken.json" name.
        assertEquals("{ not json", Files.readString(folder.resolve("bad.abbreviations.broken.json")))
    }

    @Test
    fun firstMatchingActiveSetGivesTheDisplayName() {
        // This set has no language, and its 470 entry is blank.
        val universal = BookAbbreviationSet(name = "all", abbreviationByBookNumber = mapOf(10 to "Gen", 470 to " "))
        val sets = listOf(english.copy(abbreviationByBookNumber = mapOf(470 to "")), universal, english)

        // For book 10 the first set has no entry, so "Gen" from the universal set wins over the
        // later "Gn".
        assertEquals("Gen", BookAbbreviationSet.resolveDisplayAbbreviation("en", 10, "Быт", sets))
        // For 470 the empty and the blank entries are skipped, so the third set's "Mt" is used.
        assertEquals("Mt", BookAbbreviationSet.resolveDisplayAbbreviation("en", 470, "Мф", sets))
        // For "ru" the English sets don't apply and the universal entry is blank, so the module's
        // own name is kept.
        assertEquals("Мф", BookAbbreviationSet.resolveDisplayAbbreviation("ru", 470, "Мф", sets))
        // Overlaying for "ru" replaces book 10 with "Gen" and keeps the module's name for book 20,
        // which no set covers.
        assertEquals(
            mapOf(10 to "Gen", 20 to "Исх"),
            BookAbbreviationSet.overlayMap({ "ru" }, mapOf(10 to "Быт", 20 to "Исх"), sets),
        )
    }
}
