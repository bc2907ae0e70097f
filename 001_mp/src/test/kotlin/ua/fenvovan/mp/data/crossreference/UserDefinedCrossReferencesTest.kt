/*
 * Tests the user's own cross-reference sets through the test graph's crossReferencesRepository. A
 * set is created as an SQLite file under user/crossreferences in the app data folder, a link from
 * John 3:16 to Genesis 1:1–3 is added, read back, counted and deleted. Adding to a set that
 * doesn't exist must fail.
 */
package ua.fenvovan.mp.data.crossreference

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceRangeNative
import ua.fenvovan.mp.testmodules.appDataFolder
import ua.fenvovan.mp.testmodules.testGraph

/** Job 35: the user's own cross-reference sets: create, add and delete links, read them for a verse. */
class UserDefinedCrossReferencesTest {
    private val repository = testGraph().crossReferencesRepository
    /**
     * A single verse, John 3:16, as the source of the link.
     */
    private val john316 = BibleReferenceRangeNative(BibleReferenceNative(500, 3, 16))
    /**
     * Genesis 1:1 to 1:3 as the target range.
     */
    private val genesis = BibleReferenceRangeNative(BibleReferenceNative(10, 1, 1), verseNumberEnd = 3)

    /**
     * Lists the links from John 3:16 in the set as (book, start verse, end verse), e.g. (10, 1, 3)
     * for the Genesis target.
     */
    private fun targets(set: String) = runBlocking { repository.listForVerse(set, BibleReference(500, 3, 16)) }
        .map { Triple(it.to.start.bookNumber, it.to.start.verseNumber, it.to.verseNumberEnd) }

    @Test
    fun linkSetIsCreatedFilledAndEmptied() = runBlocking {
        // A file left by an earlier run is removed, since creating an existing set returns false.
        Files.deleteIfExists(appDataFolder().resolve("user/crossreferences/MyLinks.crossreferences.SQLite3"))
        assertTrue(repository.createUserDefined("MyLinks", "my links", versificationId = null))
        // A second create with the same abbreviation returns false.
        assertFalse(repository.createUserDefined("MyLinks", "again", versificationId = null))
        assertTrue(Files.isRegularFile(appDataFolder().resolve("user/crossreferences/MyLinks.crossreferences.SQLite3")))
        assertTrue("MyLinks" in repository.listUserDefinedAbbreviations())

        assertTrue(repository.addCrossReference("MyLinks", john316, genesis))
        assertEquals(listOf(Triple(10, 1, 3)), targets("MyLinks"))
        assertEquals(1, repository.getNumberOfEntries("MyLinks"))

        assertTrue(repository.deleteCrossReference("MyLinks", john316, genesis))
        assertEquals(emptyList(), targets("MyLinks"))
    }

    @Test
    fun linksCannotGoIntoAMissingSet() = runBlocking {
        // Adding to a set with no file returns false.
        assertFalse(repository.addCrossReference("NoSuchSet", john316, genesis))
    }
}
