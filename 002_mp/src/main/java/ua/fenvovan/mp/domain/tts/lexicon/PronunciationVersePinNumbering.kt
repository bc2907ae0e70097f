/*
 * Converts verse pins between a module's native numbering, a pivot numbering and the current
 * numbering by delegating each book/chapter/verse mapping to a function supplied at construction.
 * Each method passes the module abbreviation through to its mapper, rebuilds a
 * PronunciationVersePin from the returned Bcv and carries the occurrence over unchanged. There is
 * no direct native-to-current path, so callers go through the pivot in two calls. The identity
 * companion maps every triple to itself.
 */
package ua.fenvovan.mp.domain.tts.lexicon

/**
 * The class does no validation of its own, so a mapper that returns zero or negative numbers
 * yields a pin that normalized would reject.
 */
class PronunciationVersePinNumbering(
    private val moduleNativeToPivot: (normalizedModuleAbbreviation: String, book: Int, chapter: Int, verse: Int) -> Bcv,
    private val pivotToModuleNative: (normalizedModuleAbbreviation: String, book: Int, chapter: Int, verse: Int) -> Bcv,
    private val pivotToCurrent: (normalizedModuleAbbreviation: String, book: Int, chapter: Int, verse: Int) -> Bcv,
    private val currentToPivot: (normalizedModuleAbbreviation: String, book: Int, chapter: Int, verse: Int) -> Bcv,
) {
    /**
     * Bare triple returned by the mappers; it has no occurrence, which each method re-attaches
     * from its input.
     */
    data class Bcv(
        val book: Int,
        val chapter: Int,
        val verse: Int,
    )

    fun toPivotFromModuleNative(
        moduleAbbreviation: String,
        book: Int,
        chapter: Int,
        verse: Int,
        occurrence: Int? = null,
    ): PronunciationVersePin {
        val pivot = moduleNativeToPivot(moduleAbbreviation, book, chapter, verse)
        return PronunciationVersePin(
            book = pivot.book,
            chapter = pivot.chapter,
            verse = pivot.verse,
            occurrence = occurrence,
        )
    }

    /**
     * Unpacks an existing pin, so its occurrence survives the conversion.
     */
    fun toPivotFromModuleNative(
        moduleAbbreviation: String,
        pin: PronunciationVersePin,
    ): PronunciationVersePin = toPivotFromModuleNative(
        moduleAbbreviation = moduleAbbreviation,
        book = pin.book,
        chapter = pin.chapter,
        verse = pin.verse,
        occurrence = pin.occurrence,
    )

    /**
     * Whether a native-to-pivot-to-native round trip gives back the starting verse depends
     * entirely on the supplied mappers.
     */
    fun toModuleNativeFromPivot(
        moduleAbbreviation: String,
        pin: PronunciationVersePin,
    ): PronunciationVersePin {
        val native = pivotToModuleNative(moduleAbbreviation, pin.book, pin.chapter, pin.verse)
        return PronunciationVersePin(
            book = native.book,
            chapter = native.chapter,
            verse = native.verse,
            occurrence = pin.occurrence,
        )
    }

    fun toCurrentFromPivot(
        moduleAbbreviation: String,
        pin: PronunciationVersePin,
    ): PronunciationVersePin {
        val current = pivotToCurrent(moduleAbbreviation, pin.book, pin.chapter, pin.verse)
        return PronunciationVersePin(
            book = current.book,
            chapter = current.chapter,
            verse = current.verse,
            occurrence = pin.occurrence,
        )
    }

    /**
     * Takes raw numbers rather than a pin, like the first toPivotFromModuleNative overload, and
     * the occurrence defaults to null.
     */
    fun toPivotFromCurrent(
        moduleAbbreviation: String,
        book: Int,
        chapter: Int,
        verse: Int,
        occurrence: Int? = null,
    ): PronunciationVersePin {
        val pivot = currentToPivot(moduleAbbreviation, book, chapter, verse)
        return PronunciationVersePin(
            book = pivot.book,
            chapter = pivot.chapter,
            verse = pivot.verse,
            occurrence = occurrence,
        )
    }

    companion object {
        /**
         * For example, identity.toPivotFromCurrent("X", 1, 2, 3) yields PronunciationVersePin(1,
         * 2, 3, null).
         */
        val identity: PronunciationVersePinNumbering = PronunciationVersePinNumbering(
            moduleNativeToPivot = { _, book, chapter, verse -> Bcv(book, chapter, verse) },
            pivotToModuleNative = { _, book, chapter, verse -> Bcv(book, chapter, verse) },
            pivotToCurrent = { _, book, chapter, verse -> Bcv(book, chapter, verse) },
            currentToPivot = { _, book, chapter, verse -> Bcv(book, chapter, verse) },
        )
    }
}
