/*
 * Collects subheadings for one Bible module from every source the loader supplies, limited to the
 * books picked by the profile's subheading book set, and returns them as one sorted list. For each
 * book and source, the book number is mapped from the Bible's versification into the source's
 * before loading that book's subheadings. Each subheading reference is then mapped back into the
 * Bible's numbering for display and navigation. The coordinator must prepare the module before its
 * current versification is read.
 */
package ua.fenvovan.mp.feature.subheading

import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.subheading.plainText

internal suspend fun CoroutineScope.loadItemsForModule(
    loader: SubheadingsLoader,
    bibleModuleAbbreviation: String,
    profilePrefs: ProfilePrefs,
    currentBookNumber: Int?
): List<SubheadingItem> {
    val sources = loader.obtainSources(bibleModuleAbbreviation, profilePrefs)
    // With no sources there is nothing to load, so it returns before any repository or
    // versification work.
    if (sources.isEmpty()) return emptyList()
    val bookAbbreviations = loader.loadBookAbbreviationByNumber(bibleModuleAbbreviation)
    // The book list comes from the structure repository when one is present, otherwise from the
    // module data source.
    val allBookNumbers = loader.bibleModuleStructureRepository
        ?.listBookDescriptors(bibleModuleAbbreviation)
        ?.map { it.bookNumber }
        ?: loader.moduleDataSource.listBookDescriptors(bibleModuleAbbreviation).map { it.bookNumber }
    val bookFilter = BookSetResolver.resolveBookNumbersOrUnfiltered(
        profilePrefs.subheading.bookSet,
        profilePrefs.bookSets.customBookSets,
        currentBookNumber
    )
    // A null filter means unfiltered; for example, a filter of {40, 41} over books 1 to 66 keeps
    // 40 and 41 in the module's order.
    val filteredBookNumbers = bookFilter?.let { filter ->
        allBookNumbers.filter { it in filter }
    } ?: allBookNumbers
    loader.versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbreviation))
    val internal = loader.versificationCoordinator.currentVersification

    val collected = mutableListOf<SubheadingItem>()
    for (bn in filteredBookNumbers) {
        for (source in sources) {
            // Build the book in the source's versification, then convert entries into Bible's.
            val nativeInB = BibleReferenceNative(bn, 1, 1, moduleAbbreviation = bibleModuleAbbreviation)
            val refInC = loader.versificationCoordinator.toCurrentForModule(nativeInB)
            val nativeInSrc = internal.toNative(
                refInC.copy(moduleAbbreviation = source.info.abbreviation),
                source.info.versificationId
            )
            // Built-in subheadings are looked up by the Bible's abbreviation, while other sources
            // use their own abbreviation.
            val items = if (source.info.builtIn) {
                loader.subheadingsRepository.loadBuiltInSubheadingsForBook(
                    bibleModuleAbbreviation,
                    nativeInSrc.bookNumber
                )
            } else {
                loader.subheadingsRepository.loadSubheadingsForBook(source.info.abbreviation, nativeInSrc.bookNumber)
            }.orEmpty()
            for (subheading in items) {
                val current = internal.toCurrent(subheading.reference, source.info.versificationId)
                val nativeInTarget = loader.versificationCoordinator.toNativeForModule(current.copy(moduleAbbreviation = bibleModuleAbbreviation), bibleModuleAbbreviation)
                collected += SubheadingItem(
                    sourceAbbreviation = source.info.abbreviation,
                    bookNumber = nativeInTarget.bookNumber,
                    chapterNumber = current.chapterNumber,
                    verseNumber = current.verseNumber ?: subheading.reference.verseNumber,
                    plainText = subheading.plainText(bookAbbreviations),
                    navigationReference = BibleReference(
                        bookNumber = nativeInTarget.bookNumber,
                        chapterNumber = nativeInTarget.chapterNumber,
                        verseNumber = nativeInTarget.verseNumber,
                        moduleAbbreviation = bibleModuleAbbreviation
                    )
                )
            }
        }
    }

    // Sorting ends on source abbreviation, so subheadings from several sources at the same verse
    // stay next to each other in a fixed order.
    return collected.sortedWith(
        compareBy<SubheadingItem>(
            { it.bookNumber },
            { it.chapterNumber },
            { it.verseNumber },
            { it.sourceAbbreviation }
        )
    )
}
