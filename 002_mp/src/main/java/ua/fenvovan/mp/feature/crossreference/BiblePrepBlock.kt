/*
 * Fills the caller's holders and maps with the main Bible's book abbreviations, source verse texts
 * and text spans. Results go back through the Ref holders and the mutable maps, so callers read
 * them after this returns.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

/** Loads book abbreviations and prepares the source verse texts and spans of the main Bible. */
internal suspend fun CrossReferencesForVerseLoader.biblePrep(
    bookAbbreviationByNumber: Ref.ObjectRef<Map<Int, String>>,
    bibleModule: String,
    current: BibleReference,
    plainTexts: MutableMap<NativeVerseKey, String>,
    htmlTexts: MutableMap<NativeVerseKey, String>,
    sourceSpans: Ref.ObjectRef<List<BibleVerseListTextSpan>>,
) {
    // Stored first so the abbreviation map is set before any update built from these holders.
    bookAbbreviationByNumber.element = loadBookAbbreviationByNumber(bibleModule)
    // No merged references and no versification map are supplied. The native keys of these entries
    // drive the text loading below.
    val sourceVerseEntries = sourceVerseEntries(
        merged = emptyList(),
        current = current,
        bibleModule = bibleModule,
        versificationIdByAbbreviation = emptyMap(),
    )
    // The shared maps are passed in so the loader can fill them for these keys. Spans are then
    // built from the filled plain texts.
    verseListPlainTextLoader.ensurePlainTexts(
        bibleModule = bibleModule,
        keys = sourceVerseEntries.map { it.nativeKey },
        plainTexts = plainTexts,
        htmlTexts = htmlTexts,
    )
    // With MULTI_VERSE_ONLY, inline verse numbers are requested only for multi-verse entries.
    sourceSpans.element = verseListPlainTextLoader.buildSpans(
        entries = sourceVerseEntries,
        plainTexts = plainTexts,
        inlineNumbering = BibleVerseListPlainTextLoader.InlineNumbering.MULTI_VERSE_ONLY,
    )
}
