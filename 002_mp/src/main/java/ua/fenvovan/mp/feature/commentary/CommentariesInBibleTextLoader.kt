/*
 * Builds the inline commentary links for one chapter of a Bible module. It first picks the
 * commentary entries from the profile preferences and the installed commentary modules. For each
 * entry it maps the chapter's book, chapter and verse positions into that module's versification.
 * It then asks the module's book cache for the link before and the link after each position. The
 * links are grouped into book-title, chapter-heading and per-verse lists. Finally, multiple links
 * are collapsed if the preferences ask for it.
 */
package ua.fenvovan.mp.feature.commentary

import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.commentary.CommentariesInBibleTextChapter
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData
import ua.fenvovan.mp.domain.commentary.CommentaryInBibleTextItem
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.commentary.bookCache
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.commentary.CommentaryInBibleTextPreferences
import ua.fenvovan.mp.domain.profile.commentary.resolveCommentaryInBibleTextEntries
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_in_bible_text_collapsed_link_default

class CommentariesInBibleTextLoader(
    private val commentaryRepository: CommentaryRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val versificationCoordinator: VersificationCoordinator,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * Runs on the io dispatcher and returns CommentariesInBibleTextChapter.EMPTY when no entry
     * applies. The verse numbers are in the Bible module's own numbering, and the result is keyed
     * by those same numbers.
     */
    suspend fun loadChapter(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        nativeChapterNumber: Int,
        nativeVerseNumbers: Collection<Int>,
        profilePrefs: ProfilePrefs,
        showFootnotes: Boolean,
    ): CommentariesInBibleTextChapter = withContext(dispatcherProvider.io) {
        val installed = moduleCatalogRepository.listInstalledModuleAbbreviations(ModuleKind.COMMENTARY)
        val entries = resolveCommentaryInBibleTextEntries(
            profilePrefs = profilePrefs,
            installedAbbreviations = installed,
            nativeBookNumber = nativeBookNumber,
        )
        if (entries.isEmpty()) {
            return@withContext CommentariesInBibleTextChapter.EMPTY
        }
        // The Bible module must be prepared before currentVersification is read and before any
        // mapping through toModuleNative.
        versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbreviation))
        val target = versificationCoordinator.currentVersification
        val source = moduleCatalogRepository.peekBibleModuleVersificationId(bibleModuleAbbreviation)
        // Verse 0 is used for chapter-level lookups, so only positive verses are kept, sorted and
        // without duplicates. For example, [3, 0, 2, 3] becomes [2, 3].
        val verses = nativeVerseNumbers.filter { it > 0 }.distinct().sorted()
        // Keys are the requested native verses, not the module-mapped verse numbers, so each item
        // lines up with the verse it is shown beside.
        val byVerseBefore = linkedMapOf<Int, MutableList<CommentaryInBibleTextItem>>()
        val byVerseAfter = linkedMapOf<Int, MutableList<CommentaryInBibleTextItem>>()
        val bookEntries = mutableListOf<CommentaryInBibleTextItem>()
        val chapterBeforeEntries = mutableListOf<CommentaryInBibleTextItem>()

        // entryIndex is the entry's position in the resolved list. It is stamped onto every item
        // that entry produces.
        entries.forEachIndexed { entryIndex, entry ->
            val info = commentaryRepository.readModuleInfo(entry.moduleAbbreviation) ?: return@forEachIndexed
            // When footnotes are shown, a footnote module that has the same abbreviation as the
            // Bible module is not added here.
            if (info.footnotes && showFootnotes && entry.moduleAbbreviation == bibleModuleAbbreviation) {
                return@forEachIndexed
            }
            // The module's versification must be prepared before positions are mapped into it.
            versificationCoordinator.ensureVersificationIdsPrepared(listOf(info.versificationId))
            val cache = commentaryRepository.bookCache(entry.moduleAbbreviation, target)

            // Book-level links are looked up only for chapter 1, at chapter 0, verse 0. Both the
            // before link and the after link land in bookEntries.
            if (nativeChapterNumber == 1) {
                val book = target.toModuleNative(nativeBookNumber, 0, 0, source, info.versificationId)
                addIfPresent(
                    cache.hyperlinkAt(book.bookNumber, 0, 0, info.versificationId, preferPreceding = true),
                    cache.hyperlinkAt(book.bookNumber, 0, 0, info.versificationId, preferPreceding = false),
                    entryIndex,
                    bookEntries,
                    bookEntries,
                )
            }

            val chapterStart = target.toModuleNative(
                bookNumber = nativeBookNumber,
                chapterNumber = nativeChapterNumber,
                verseNumber = 0,
                sourceVersificationId = source,
                moduleVersificationId = info.versificationId,
            )
            // Chapter-level links are looked up at verse 0 of the mapped chapter. Both links go
            // into the heading list.
            addIfPresent(
                cache.hyperlinkAt(chapterStart.bookNumber, chapterStart.chapterNumber, 0, info.versificationId, preferPreceding = true),
                cache.hyperlinkAt(chapterStart.bookNumber, chapterStart.chapterNumber, 0, info.versificationId, preferPreceding = false),
                entryIndex,
                chapterBeforeEntries,
                chapterBeforeEntries,
            )

            verses.forEach { verse ->
                val native = target.toModuleNative(
                    bookNumber = nativeBookNumber,
                    chapterNumber = nativeChapterNumber,
                    verseNumber = verse,
                    sourceVersificationId = source,
                    moduleVersificationId = info.versificationId,
                )
                val before = cache.hyperlinkAt(native.bookNumber, native.chapterNumber, native.verseNumber, info.versificationId, preferPreceding = true)
                val after = cache.hyperlinkAt(native.bookNumber, native.chapterNumber, native.verseNumber, info.versificationId, preferPreceding = false)
                // Unlike addIfPresent, this keeps both links even when before and after are the
                // same object.
                if (before != null) {
                    byVerseBefore.getOrPut(verse) { mutableListOf() }.add(item(before, entryIndex))
                }
                if (after != null) {
                    byVerseAfter.getOrPut(verse) { mutableListOf() }.add(item(after, entryIndex))
                }
            }
        }

        // Verses are merged in ascending order, with before items ahead of after items. For
        // example, verse 5 with before [A] and after [B] yields [A, B]. Verses with no links get
        // no key.
        val bySelectedVerse = linkedMapOf<Int, List<CommentaryInBibleTextItem>>()
        (byVerseBefore.keys + byVerseAfter.keys).sorted().forEach { verse ->
            val combined = byVerseBefore[verse].orEmpty() + byVerseAfter[verse].orEmpty()
            if (combined.isNotEmpty()) {
                bySelectedVerse[verse] = combined
            }
        }
        val base = CommentariesInBibleTextChapter(
            bookTitle = bookEntries.toList(),
            chapterHeading = chapterBeforeEntries.toList(),
            itemsByNativeVerse = bySelectedVerse,
        )
        // Without collapsing, the grouped lists are returned as built.
        val prefs = CommentaryInBibleTextPreferences.from(profilePrefs).normalized()
        if (!prefs.collapseMultipleLinks) {
            return@withContext base
        }
        // The preference's collapsed-link text is resolved against the localized default string
        // resource.
        val collapsedLinkText = prefs.resolvedCollapsedLinkText(getString(Res.string.commentaries_in_bible_text_collapsed_link_default))
        base.withCollapsedMultipleLinks(true, collapsedLinkText)
    }

    private fun addIfPresent(
        preceding: CommentaryHyperlinkData?,
        concluding: CommentaryHyperlinkData?,
        moduleIndex: Int,
        intoPreceding: MutableList<CommentaryInBibleTextItem>,
        intoConcluding: MutableList<CommentaryInBibleTextItem>,
    ) {
        // The same target list may be passed for both arguments, as the book and chapter calls do.
        if (preceding != null) {
            intoPreceding.add(item(preceding, moduleIndex))
        }
        // Skip the concluding link when it is the very same object as the preceding one.
        if (concluding != null && concluding !== preceding) {
            intoConcluding.add(item(concluding, moduleIndex))
        }
    }

    private fun item(hyperlink: CommentaryHyperlinkData, moduleIndex: Int): CommentaryInBibleTextItem {
        // The copy carries the entry index. The display text is taken from the indexed copy, so
        // the text can depend on that index.
        val indexed = hyperlink.copy(moduleIndexForHyperlinks = moduleIndex)
        return CommentaryInBibleTextItem(indexed, indexed.hyperlinkText())
    }
}
