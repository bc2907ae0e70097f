/*
 * Checks how a verse is carried from one versification to another through a shared pivot
 * numbering. The rows map a source profile's verses to the pivot (NATIVE_TO_PIVOT) or pivot verses
 * to a profile (PIVOT_TO_NATIVE). The aligner maps only books listed in pivotBookNumbers. Each
 * result reports a match quality and where the direction came from. The last test checks that the
 * caching lookup keeps the books it prepared earlier when it later prepares another book.
 */
package ua.fenvovan.mp.domain.bible.versification

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentDirection.NATIVE_TO_PIVOT
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentDirection.PIVOT_TO_NATIVE
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentDirectionSource.EXPLICIT
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentDirectionSource.UNAVAILABLE
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentMatchQuality.EXACT
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentMatchQuality.PARTIAL
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentMatchQuality.UNMAPPED

/** Verses are carried between versifications through the pivot, e.g. Psalm numbering of RST and KJV. */
class VersificationMappingTest {
    private val psalms = 230
    /**
     * The three rows say: RST 22:1 becomes pivot 23:1; RST 9:22 has no pivot counterpart; pivot
     * 23:1 becomes LXX 22:1, segment 2.
     */
    private val aligner = VersificationAligner(
        pivotBookNumbers = setOf(psalms),
        lookup = InMemoryVersificationAlignmentLookup(
            listOf(
                row("RST", NATIVE_TO_PIVOT, VersificationAddress(psalms, 22, 1), VersificationAddress(psalms, 23, 1)),
                row("RST", NATIVE_TO_PIVOT, VersificationAddress(psalms, 9, 22), CompiledVerseMapRow.NO_COUNTERPART, UNMAPPED),
                row("LXX", PIVOT_TO_NATIVE, VersificationAddress(psalms, 23, 1), VersificationAddress(psalms, 22, 1, segment = 2)),
            ),
        ),
    )

    @Test
    fun verseIsCarriedThroughThePivotToTheTargetNumbering() {
        // A null target stops at the pivot numbering, so 22:1 in RST becomes 23:1 with no
        // versification id set.
        val toKjv = aligner.convert(BibleReferenceNative(psalms, 22, 1), "RST", null)
        assertEquals(BibleReferenceNative(psalms, 23, 1), toKjv.reference)
        assertEquals(EXACT, toKjv.matchQuality)
        assertEquals(EXPLICIT, toKjv.directionSource)

        // Two hops: RST 22:1 goes to pivot 23:1, then LXX 22:1 segment 2, stamped with the target
        // id "LXX".
        val toLxx = aligner.convert(BibleReferenceNative(psalms, 22, 1), "RST", "LXX")
        assertEquals(BibleReferenceNative(psalms, 22, 1, segmentNumber = 2, versificationId = "LXX"), toLxx.reference)
    }

    @Test
    fun verseSegmentWithoutItsOwnRowMapsAsPartial() {
        // There is no row for segment 3, so the verse-level row 22:1 is used and the quality drops
        // from EXACT to PARTIAL.
        val result = aligner.convert(BibleReferenceNative(psalms, 22, 1, segmentNumber = 3), "RST", null)
        assertEquals(BibleReferenceNative(psalms, 23, 1), result.reference)
        assertEquals(PARTIAL, result.matchQuality)
    }

    @Test
    fun unmappedVerseAndBooksOutsideThePivotKeepTheSourceCoordinates() {
        // For a row marked UNMAPPED, the source coordinates 9:22 are kept, but the target id is
        // applied and the direction source is UNAVAILABLE.
        val unmapped = aligner.convert(BibleReferenceNative(psalms, 9, 22), "RST", "LXX")
        assertEquals(BibleReferenceNative(psalms, 9, 22, versificationId = "LXX"), unmapped.reference)
        assertEquals(UNMAPPED, unmapped.matchQuality)
        assertEquals(UNAVAILABLE, unmapped.directionSource)

        // Book 10 is not in pivotBookNumbers here, so it is not mapped.
        assertEquals(UNMAPPED, aligner.convert(BibleReferenceNative(10, 1, 1), "RST", "LXX").matchQuality)
    }

    @Test
    fun preparingAnotherBookKeepsTheBooksPreparedBefore() = runBlocking<Unit> {
        val genesis = 10
        val rows = listOf(
            row("LXX", NATIVE_TO_PIVOT, VersificationAddress(psalms, 22, 1), VersificationAddress(psalms, 23, 1)),
            row("LXX", NATIVE_TO_PIVOT, VersificationAddress(genesis, 32, 1), VersificationAddress(genesis, 31, 55)),
        )
        // This stub repository serves lookups for chosen books by filtering the rows on the source
        // book number. ensurePrepared loads only the books it is asked for.
        val lookup = CachingVersificationAlignmentLookup(
            object : VersificationRepository {
                override suspend fun lookupFor(profile: String) = InMemoryVersificationAlignmentLookup(rows)
                override suspend fun lookupForBooks(profile: String, books: Set<Int>) =
                    InMemoryVersificationAlignmentLookup(rows.filter { it.from.bookNumber in books })
                override suspend fun invalidate(profile: String) = Unit
                override suspend fun listAvailableVersificationIds() = listOf("LXX")
                override suspend fun versificationDiagnostics(profile: String): VersificationDiagnostics? = null
            },
        )
        lookup.ensurePrepared("LXX", setOf(psalms))
        // Preparing Genesis second must not drop the Psalms loaded first, and the Psalms
        // conversion below depends on that.
        lookup.ensurePrepared("LXX", setOf(genesis))
        val aligner = VersificationAligner(pivotBookNumbers = setOf(psalms, genesis), lookup = lookup)
        assertEquals(BibleReferenceNative(psalms, 23, 1), aligner.convert(BibleReferenceNative(psalms, 22, 1), "LXX", null).reference)
        // Genesis 32:1 in LXX maps back to 31:55, across a chapter boundary.
        assertEquals(BibleReferenceNative(genesis, 31, 55), aligner.convert(BibleReferenceNative(genesis, 32, 1), "LXX", null).reference)
    }

    /**
     * Builds a row with the pivot named "KJV+", direction source EXPLICIT and section 1. The match
     * quality is EXACT unless given.
     */
    private fun row(
        profile: String,
        direction: VersificationAlignmentDirection,
        from: VersificationAddress,
        to: VersificationAddress,
        quality: VersificationAlignmentMatchQuality = EXACT,
    ) = CompiledVerseMapRow(profile, "KJV+", direction, from, to, EXPLICIT, sectionId = 1, matchQuality = quality)
}
