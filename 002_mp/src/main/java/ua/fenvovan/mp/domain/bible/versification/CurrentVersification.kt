/*
 * Converts Bible references between a module's own versification and the currently selected one,
 * which the constructor's lambda supplies. toCurrent and toNative mirror each other: each works
 * out a source and a target id and copies the numbers across when the two ids match. Otherwise it
 * asks the aligner, and keeps the input numbers when the aligner returns no reference. remapNative
 * does the same between any two ids, toModuleNative builds on it for book-only and chapter-only
 * positions, and Bound captures one module id so callers can leave it out.
 */
package ua.fenvovan.mp.domain.bible.versification

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * The versificationId lambda is called again on every conversion, so a change of selection takes
 * effect without rebuilding this object.
 */
class CurrentVersification internal constructor(
    private val aligner: VersificationAligner,
    private val versificationId: () -> String?
) {
    /**
     * Inner class that keeps a reference to the outer instance; each method forwards to the outer
     * method of the same name with the id captured by forModule.
     */
    inner class Bound internal constructor(
        private val moduleVersificationId: String?
    ) {
        fun currentVersificationId(): String? =
            this@CurrentVersification.currentVersificationId(moduleVersificationId)

        fun toCurrent(
            native: BibleReferenceNative,
            scrollPercentage: Double = 0.0,
            allowApproximate: Boolean = false
        ): BibleReference = this@CurrentVersification.toCurrent(
            native = native,
            moduleVersificationId = moduleVersificationId,
            scrollPercentage = scrollPercentage,
            allowApproximate = allowApproximate
        )

        fun toNative(
            current: BibleReference,
            allowApproximate: Boolean = false,
            defaultVerseNumber: Int = 1
        ): BibleReferenceNative = this@CurrentVersification.toNative(
            current = current,
            moduleVersificationId = moduleVersificationId,
            allowApproximate = allowApproximate,
            defaultVerseNumber = defaultVerseNumber
        )
    }

    /**
     * The selected id is used when it canonicalizes; otherwise the module's own canonical id is
     * used, so with no selection a module reads in its own numbering.
     */
    fun currentVersificationId(moduleVersificationId: String?): String? =
        canonicalizeVersificationId(versificationId()) ?: canonicalizeVersificationId(moduleVersificationId)

    fun toCurrent(
        native: BibleReferenceNative,
        moduleVersificationId: String?,
        scrollPercentage: Double = 0.0,
        allowApproximate: Boolean = false
    ): BibleReference {
        // Falls back to the raw id when canonicalization gives null, so an id that does not
        // canonicalize is still passed on as given.
        val sourceVersificationId = canonicalizeVersificationId(moduleVersificationId) ?: moduleVersificationId
        val targetVersificationId = currentVersificationId(moduleVersificationId)
        // When the numbering is the same, the fields are copied across and the scroll percentage
        // is attached.
        if (sameVersificationId(sourceVersificationId, targetVersificationId)) {
            return BibleReference(
                native.bookNumber,
                native.chapterNumber,
                native.verseNumber,
                scrollPercentage,
                native.moduleAbbreviation,
                native.segmentNumber
            )
        }
        // When the aligner yields no reference, the untouched native numbers are used instead of
        // failing.
        val aligned = aligner.convert(
            source = native,
            sourceVersificationId = sourceVersificationId,
            targetVersificationId = targetVersificationId,
            allowApproximate = allowApproximate
        ).reference ?: native
        // The module abbreviation is always taken from the original reference.
        return BibleReference(
            aligned.bookNumber,
            aligned.chapterNumber,
            aligned.verseNumber,
            scrollPercentage,
            native.moduleAbbreviation,
            aligned.segmentNumber
        )
    }

    fun toNative(
        current: BibleReference,
        moduleVersificationId: String?,
        allowApproximate: Boolean = false,
        defaultVerseNumber: Int = 1
    ): BibleReferenceNative {
        // The direction is the reverse of toCurrent: the selected versification is the source and
        // the module's versification is the target.
        val sourceVersificationId = currentVersificationId(moduleVersificationId)
        val targetVersificationId = canonicalizeVersificationId(moduleVersificationId) ?: moduleVersificationId
        // A reference without a verse is aligned at defaultVerseNumber; with the default, book 1
        // chapter 3 with a null verse becomes 1:3:1.
        val verseNumber = current.verseNumber ?: defaultVerseNumber
        if (sameVersificationId(sourceVersificationId, targetVersificationId)) {
            return BibleReferenceNative(
                current.bookNumber,
                current.chapterNumber,
                verseNumber,
                current.segmentNumber,
                targetVersificationId,
                current.moduleAbbreviation
            )
        }
        // The versification id is left at its default here because the ids are passed to convert
        // as separate arguments.
        val source = BibleReferenceNative(
            bookNumber = current.bookNumber,
            chapterNumber = current.chapterNumber,
            verseNumber = verseNumber,
            segmentNumber = current.segmentNumber,
            moduleAbbreviation = current.moduleAbbreviation
        )
        val aligned = aligner.convert(
            source = source,
            sourceVersificationId = sourceVersificationId,
            targetVersificationId = targetVersificationId,
            allowApproximate = allowApproximate
        ).reference ?: source
        // The abbreviation is set back from the input, whatever the aligner put there.
        return aligned.copy(moduleAbbreviation = current.moduleAbbreviation)
    }

    fun remapNative(
        native: BibleReferenceNative,
        sourceVersificationId: String?,
        targetVersificationId: String?,
        allowApproximate: Boolean = false
    ): BibleReferenceNative {
        val source = canonicalizeVersificationId(sourceVersificationId) ?: sourceVersificationId
        val target = canonicalizeVersificationId(targetVersificationId) ?: targetVersificationId
        if (sameVersificationId(source, target)) {
            // Numbers that stay unchanged still get the target id stamped on them.
            return native.copy(versificationId = target)
        }
        val aligned = aligner.convert(
            source = native,
            sourceVersificationId = source,
            targetVersificationId = target,
            allowApproximate = allowApproximate
        ).reference ?: native.copy(versificationId = target)
        return aligned
    }

    /**
     * Zero is a marker here: chapter 0 means the whole book and verse 0 means the whole chapter;
     * approximate matches are never allowed.
     */
    fun toModuleNative(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        sourceVersificationId: String?,
        moduleVersificationId: String?
    ): BibleReferenceNative {
        // A book-only reference is aligned via chapter 1, verse 1, then only the book is kept.
        if (chapterNumber == 0) {
            val bookOnly = remapNative(
                native = BibleReferenceNative(
                    bookNumber = bookNumber,
                    chapterNumber = 1,
                    verseNumber = 1
                ),
                sourceVersificationId = sourceVersificationId,
                targetVersificationId = moduleVersificationId,
                allowApproximate = false
            )
            // Book 19 with chapter 0 is aligned as 19:1:1, then returned as the aligned book with
            // chapter and verse set to 0.
            return bookOnly.copy(
                chapterNumber = 0,
                verseNumber = 0
            )
        }
        val converted = remapNative(
            native = BibleReferenceNative(
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber.takeIf { it != 0 } ?: 1
            ),
            sourceVersificationId = sourceVersificationId,
            targetVersificationId = moduleVersificationId,
            allowApproximate = false
        )
        // Restores the chapter-only marker: chapter 23 with verse 0 is aligned as 23:1, and the
        // aligned chapter is returned with verse 0.
        return if (verseNumber == 0) {
            converted.copy(verseNumber = 0)
        } else {
            converted
        }
    }

    fun toModuleNative(
        current: BibleReference,
        sourceVersificationId: String?,
        moduleVersificationId: String?
    ): BibleReference {
        // A null verse becomes 1 here, so it is aligned as verse 1 and never treated as the
        // chapter-only marker.
        val converted = toModuleNative(
            bookNumber = current.bookNumber,
            chapterNumber = current.chapterNumber,
            verseNumber = current.verseNumber ?: 1,
            sourceVersificationId = sourceVersificationId,
            moduleVersificationId = moduleVersificationId
        )
        // Only book, chapter and verse are replaced; scroll percentage, segment and abbreviation
        // stay as they are in current.
        return current.copy(
            bookNumber = converted.bookNumber,
            chapterNumber = converted.chapterNumber,
            verseNumber = converted.verseNumber
        )
    }

    /**
     * Canonicalizes the id once, so the Bound methods pass it on already in canonical form.
     */
    fun forModule(moduleVersificationId: String?): Bound = Bound(
        moduleVersificationId = canonicalizeVersificationId(moduleVersificationId)
    )

    private fun sameVersificationId(left: String?, right: String?): Boolean {
        // An id that does not canonicalize is compared raw, and a blank one counts as null, so
        // null and a blank id compare equal.
        val normalizedLeft = canonicalizeVersificationId(left) ?: left?.takeIf { it.isNotBlank() }
        val normalizedRight = canonicalizeVersificationId(right) ?: right?.takeIf { it.isNotBlank() }
        return normalizedLeft == normalizedRight
    }

    companion object {
        fun identity(): CurrentVersification = IDENTITY

        /**
         * Uses an empty aligner and a selection that is always null, so the target id always comes
         * from the module's own id.
         */
        private val IDENTITY = CurrentVersification(
            aligner = VersificationAligner(emptySet()),
            versificationId = { null }
        )
    }
}
