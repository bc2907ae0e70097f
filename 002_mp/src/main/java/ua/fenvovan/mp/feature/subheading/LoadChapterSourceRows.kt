/*
 * Finds one source's subheadings for the given native verses of a chapter in a Bible module, keyed
 * back to the module's own verse numbers. The first verse is converted to the current
 * versification and then to the source's native numbering, which picks the one chapter of source
 * rows to load. Rows come from the built-in or the regular repository depending on the source.
 * Each verse is then converted the same way, and every row whose chapter and verse match becomes
 * one item.
 */
package ua.fenvovan.mp.feature.subheading

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification

internal suspend fun SubheadingsLoader.loadSourceSubheadings(
    nativeBookNumber: Int,
    nativeChapterNumber: Int,
    verses: List<Int>,
    bibleModuleAbbreviation: String,
    currentVersification: CurrentVersification,
    source: SubheadingsLoader.Source
): List<SubheadingInBibleTextItem> {
    // Stops here if the coroutine was cancelled, before any versification or repository work
    // starts.
    currentCoroutineContext().ensureActive()
    // verses.first() throws on an empty list, so callers must pass at least one verse; only this
    // first verse decides which source chapter is loaded.
    val moduleReference = BibleReferenceNative(
        bookNumber = nativeBookNumber,
        chapterNumber = nativeChapterNumber,
        verseNumber = verses.first(),
        moduleAbbreviation = bibleModuleAbbreviation
    )
    val currentReference = versificationCoordinator.toCurrentForModule(moduleReference)
    // The current reference is relabelled with the source abbreviation before it is converted into
    // the source's versification id, so the book and chapter numbers follow the source's
    // numbering.
    val sourceChapterReference = currentVersification.toNative(
        current = currentReference.copy(moduleAbbreviation = source.info.abbreviation),
        moduleVersificationId = source.info.versificationId
    )
    // Built-in sources are queried by the Bible module abbreviation and other sources by the
    // source abbreviation; a null result from either is treated as no rows.
    val chapterRows = if (source.info.builtIn) {
        subheadingsRepository.loadBuiltInSubheadingsForChapter(
            bibleModuleAbbreviation = bibleModuleAbbreviation,
            nativeBookNumber = sourceChapterReference.bookNumber,
            nativeChapterNumber = sourceChapterReference.chapterNumber
        )
    } else {
        subheadingsRepository.loadSubheadingsForChapter(
            abbreviation = source.info.abbreviation,
            nativeBookNumber = sourceChapterReference.bookNumber,
            nativeChapterNumber = sourceChapterReference.chapterNumber
        )
    }.orEmpty()

    // With no rows, no verse can match, so the per-verse conversion is skipped.
    if (chapterRows.isEmpty()) return emptyList()

    val matchedItems = mutableListOf<SubheadingInBibleTextItem>()
    verses.forEach { nativeVerseNumber ->
        // Map the module's native verse through the current versification into the source's versification
        val nativeReference = moduleReference.copy(verseNumber = nativeVerseNumber)
        val currentReference = versificationCoordinator.toCurrentForModule(nativeReference)
        val sourceReference = currentVersification.toNative(
            current = currentReference.copy(moduleAbbreviation = source.info.abbreviation),
            moduleVersificationId = source.info.versificationId
        )

        // Chapter is compared as well as verse because a later verse may map into another source
        // chapter; for example, if verse 1 maps to source chapter 3 but verse 40 maps to chapter 4
        // verse 1, only chapter 3 rows were loaded, so verse 40 gets nothing, and several rows on
        // one verse each yield an item.
        chapterRows
            .filter { subheading ->
                subheading.reference.chapterNumber == sourceReference.chapterNumber &&
                    subheading.reference.verseNumber == sourceReference.verseNumber
            }
            .forEach { subheading ->
                matchedItems +=
                    SubheadingInBibleTextItem(
                        sourceAbbreviation = source.info.abbreviation,
                        bibleNativeVerseNumber = nativeVerseNumber,
                        text = subheading.text,
                        orderIfSeveral = subheading.orderIfSeveral,
                        textStyle = source.info.textStyle,
                        builtIn = source.info.builtIn,
                        sourceNative = subheading
                    )
            }
    }

    return matchedItems
}
