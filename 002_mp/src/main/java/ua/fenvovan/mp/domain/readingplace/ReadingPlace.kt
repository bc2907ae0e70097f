package ua.fenvovan.mp.domain.readingplace

import kotlin.random.Random
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.canonicalizeVersificationId
import ua.fenvovan.mp.domain.bible.versification.isPivotIdentityVersification
import ua.fenvovan.mp.domain.bookset.BookSetSelection

/**
 * A named reading place pointing to a Bible reference within a book set.
 *
 * @property id 16-char lowercase hex id.
 * @property name Display name.
 * @property colorIndex Index into the [ua.fenvovan.mp.domain.style.DayNightColor]
 *   palette. Defaults to 0.
 * @property bookSet The book set the place belongs to.
 * @property reference The chapter+verse anchor. Null for places that were never set.
 * @property updatedAt Time stamp of the last save. Null for places that were never set.
 */
data class ReadingPlace(
    val id: String,
    val name: String,
    val colorIndex: Int = 0,
    val bookSet: BookSetSelection = BookSetSelection.entireBible,
    val reference: BibleReferenceNative? = null,
    val updatedAt: String? = null,
) {
    /**
     * Whether the place has a reference with positive book, chapter and verse numbers.
     */
    val isFilled: Boolean
        get() {
            // A missing reference and any non-positive book, chapter or verse number all count as
            // unfilled, so a partly set reference reads as empty.
            val ref = reference ?: return false
            return ref.bookNumber > 0 && ref.chapterNumber > 0 && ref.verseNumber > 0
        }

    val isEmpty: Boolean get() = !isFilled

    /**
     * Returns a copy with the target reference replaced and [updatedAt] stamped.
     *
     * @param reference New anchor; its versification and module metadata are
     *   normalized before storage.
     * @param updatedAt Time stamp for the save.
     */
    fun withTarget(
        reference: BibleReferenceNative,
        updatedAt: String,
    ): ReadingPlace = copy(
        reference = reference.normalizedTarget(),
        updatedAt = updatedAt,
    )

    /**
     * Copy with the reference and the time stamp removed.
     */
    fun cleared(): ReadingPlace = copy(reference = null, updatedAt = null)

    /**
     * Canonicalizes the versification id (falling back to the trimmed raw id),
     * drops it when it is the pivot identity versification, and trims the
     * module abbreviation; blank values become null.
     */
    private fun BibleReferenceNative.normalizedTarget(): BibleReferenceNative {
        val canonical = canonicalizeVersificationId(versificationId)
            ?: versificationId?.trim()?.takeIf { it.isNotEmpty() }
        val abbreviation = moduleAbbreviation?.trim()?.takeIf { it.isNotEmpty() }
        // A pivot identity versification is stored as null, the same as having no versification.
        return copy(
            versificationId = canonical.takeIf { !isPivotIdentityVersification(it) },
            moduleAbbreviation = abbreviation,
        )
    }

    companion object {
        /**
         * Ids of the seed places.
         */
        const val SEED_ID_OLD_TESTAMENT: String = "old_testament"
        /**
         * Seed ids contain underscores, which newId never produces, so seed ids and generated ids
         * cannot collide.
         */
        const val SEED_ID_NEW_TESTAMENT: String = "new_testament"
        const val SEED_ID_NT_EPISTLES: String = "nt_epistles"

        /**
         * Maps the legacy Russian-numbering flag to the `RST+` versification id,
         * or null when the flag is not set.
         */
        fun versificationIdFromLegacyRussianNumbering(
            isRussianNumbering: Boolean?,
        ): String? = if (isRussianNumbering == true) "RST+" else null

        /**
         * 16-char lowercase hex id.
         */
        fun newId(): String =
            buildString(16) {
                // Sixteen draws from sixteen digits give 64 random bits; uniqueness is not checked
                // here.
                repeat(16) {
                    append(HEX[Random.nextInt(16)])
                }
            }

        /**
         * Lowercase digits only, which keeps generated ids lowercase as documented.
         */
        private const val HEX = "0123456789abcdef"
    }
}
