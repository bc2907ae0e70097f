package ua.fenvovan.mp.domain.subheading

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative

/**
 * A subheading attached to a Bible [reference], with an optional [orderIfSeveral] and raw [text]
 * that may contain cross-reference markup `<x>…</x>`.
 *
 * [builtIn] distinguishes built-in subheadings from external ones.
 */
data class Subheading(
    val reference: BibleReferenceNative,
    val orderIfSeveral: Int?,
    val text: String,
    val builtIn: Boolean = false,
) {
    /**
     * A reference without a module abbreviation gives an empty string here, never null.
     */
    val sourceAbbreviation: String
        get() = reference.moduleAbbreviation.orEmpty()

    /**
     * Null when the reference carries no versification id.
     */
    val versificationId: String?
        get() = reference.versificationId

    /**
     * Creates a subheading from its source abbreviation, book, chapter and verse numbers.
     */
    companion object {
        /**
         * The abbreviation is stored as the reference's module abbreviation, so
         * [sourceAbbreviation] returns it unchanged.
         */
        fun of(
            sourceAbbreviation: String,
            bookNumber: Int,
            chapterNumber: Int,
            verseNumber: Int,
            orderIfSeveral: Int?,
            text: String,
            versificationId: String? = null,
            builtIn: Boolean = false,
        ) = Subheading(
            reference = BibleReferenceNative(
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                moduleAbbreviation = sourceAbbreviation,
                versificationId = versificationId,
            ),
            orderIfSeveral = orderIfSeveral,
            text = text,
            builtIn = builtIn,
        )
    }
}
