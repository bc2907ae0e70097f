/*
 * Turns Bible verse ranges, given in a module's native versification, into readable text spans. A
 * range is first enumerated into entries that pair current-versification display numbers with
 * native keys. Verse text is then loaded into a caller-owned map keyed by those native keys, split
 * where a split plan applies, and cleaned of module markers. Finally the entries and texts are
 * joined into spans with optional inline verse numbers. The range loaders chain these steps in
 * that order, and callers that build entries themselves can drive the same steps one at a time.
 */
package ua.fenvovan.mp.feature.bible.verselist

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleVerseSpecialMarkers
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.BibleChapterVersificationSplitter
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator

/**
 * Loads and assembles plain-text spans for Bible verse ranges.
 */
class BibleVerseListPlainTextLoader(
  private val moduleDataSource: BibleModuleRepository,
  private val versificationCoordinator: VersificationCoordinator,
  private val dispatcherProvider: DispatcherProvider,
) {
  /**
   * Read only by buildSpans; MULTI_VERSE_ONLY is judged on the entries that still have text, so a
   * range that shrinks to one verse gets no number.
   */
  enum class InlineNumbering {
    NONE,
    MULTI_VERSE_ONLY,
    ALL_VERSES,
  }

  suspend fun entryForCurrentReference(
    bibleModule: String,
    current: BibleReference,
    displayVerseNumber: Int,
  ): BibleVersePlainTextEntry {
    // The copy points the reference at the target module so the conversion yields that module's
    // own book, chapter, verse and segment.
    val brn =
      versificationCoordinator.toNativeForModule(current.copy(moduleAbbreviation = bibleModule), bibleModule)
    return entryForBibleNative(
      bibleModule = bibleModule,
      brn = brn,
      displayChapterNumber = current.chapterNumber,
      displayVerseNumber = displayVerseNumber,
    )
  }

  suspend fun entryForBibleNative(
    bibleModule: String,
    brn: BibleReferenceNative,
    displayChapterNumber: Int? = null,
    displayVerseNumber: Int? = null,
  ): BibleVersePlainTextEntry {
    // A split plan is looked up only for a real segment (1 or more); with no segment the verse
    // counts as one part.
    val splitPlan = brn.segmentNumber?.takeIf { it >= 1 }?.let {
      versificationCoordinator.segmentSplitPlanForModule(
        bibleModule,
        brn.bookNumber,
        brn.chapterNumber,
        brn.verseNumber,
      )
    }
    // A display verse passed by the caller wins; otherwise the number is derived from the storage
    // verse, its segment and the plan's part count.
    val resolvedDisplayVerse = displayVerseNumber ?: BibleChapterVersificationSplitter.moduleDisplayVerseNumber(
      storageVerse = brn.verseNumber,
      segmentNumber = brn.segmentNumber,
      partCount = splitPlan?.parts?.size ?: 1,
    )
    return BibleVersePlainTextEntry(
      displayChapterNumber = displayChapterNumber ?: brn.chapterNumber,
      displayVerseNumber = resolvedDisplayVerse,
      nativeKey = NativeVerseKey(
        bookNumber = brn.bookNumber,
        chapterNumber = brn.chapterNumber,
        verseNumber = brn.verseNumber,
        segmentNumber = brn.segmentNumber,
      ),
    )
  }

  /**
   * Enumerates verses in a native chapter/verse range, returning display coordinates
   * and native keys. Does not load verse text.
   */
  suspend fun entriesForNativeRange(
    bibleModule: String,
    bookNumber: Int,
    startChapter: Int,
    startVerse: Int,
    endChapter: Int,
    endVerse: Int,
    versificationId: String?,
  ): List<BibleVersePlainTextEntry> =
    withContext(dispatcherProvider.io) {
      // Module versification data must be ready before the reads and the toCurrent mapping below.
      versificationCoordinator.ensureModulesPrepared(listOf(bibleModule))
      // Every per-chapter query runs inside one retained read session for the module instead of
      // one session per chapter.
      moduleDataSource.withRetainedReadSession(bibleModule) {
        buildList {
          for (chapter in startChapter..endChapter) {
            // Only the first chapter starts mid-chapter and only the last stops at endVerse. For
            // 3:16 to 5:2, chapter 3 reads 16..999, chapter 4 reads 1..999 and chapter 5 reads
            // 1..2.
            val verseStart = if (chapter == startChapter) startVerse else 1
            val verseEnd = if (chapter == endChapter) endVerse else NATIVE_RANGE_END_VERSE_SENTINEL
            val verses = moduleDataSource.loadVersesByNativeRange(
              moduleAbbreviation = bibleModule,
              bookNumber = bookNumber,
              chapterNumber = chapter,
              verseNumberStart = verseStart,
              verseNumberEnd = verseEnd,
            )
            verses.forEach { verse ->
              val brn = BibleReferenceNative(
                bookNumber = bookNumber,
                chapterNumber = chapter,
                verseNumber = verse.verseNumber,
                versificationId = versificationId,
                moduleAbbreviation = bibleModule,
              )
              // Display numbers come from the current versification. When it gives no verse, the
              // native verse number is shown.
              val current = versificationCoordinator.currentVersification.toCurrent(
                native = brn,
                moduleVersificationId = versificationId,
              )
              add(
                BibleVersePlainTextEntry(
                  displayChapterNumber = current.chapterNumber,
                  displayVerseNumber = current.verseNumber ?: verse.verseNumber,
                  nativeKey = NativeVerseKey(
                    bookNumber = bookNumber,
                    chapterNumber = chapter,
                    verseNumber = verse.verseNumber,
                  ),
                ),
              )
            }
          }
        }
      }
    }

  /**
   * Loads plain text for keys not already in [plainTexts]; applies split plans and strips
   * module markers. Optionally populates [htmlTexts] with formatting kept as HTML.
   */
  suspend fun ensurePlainTexts(
    bibleModule: String,
    keys: Collection<NativeVerseKey>,
    plainTexts: MutableMap<NativeVerseKey, String>,
    htmlTexts: MutableMap<NativeVerseKey, String>? = null,
  ) {
    // A blank text counts as missing. Removing it first means a failed reload leaves no blank
    // value behind.
    val missing = keys.filter { plainTexts[it].isNullOrBlank() }
    if (missing.isEmpty()) return
    missing.forEach { plainTexts.remove(it) }
    val contentFeatures = moduleDataSource.loadContentFeatures(bibleModule)
    val spaceSeparated = contentFeatures?.spaceSeparated == true
    // Keys are reduced to storage form and deduplicated so that keys sharing one storage key are
    // fetched once.
    val storageKeys = missing.map { it.forStorageLookup() }.distinct()
    val rawTexts = moduleDataSource.loadVerseTextsByNativeKeys(bibleModule, storageKeys).toMutableMap()
    // The splitter works on rawTexts in place. It gets a plan lookup per verse and a loader for
    // further texts. The loop below reads rawTexts by the original missing keys.
    BibleChapterVersificationSplitter.applySplitPlansToVerseTexts(
      texts = rawTexts,
      keys = missing,
      planFor = { book, chapter, verse ->
        versificationCoordinator.segmentSplitPlanForModule(bibleModule, book, chapter, verse)
      },
      loadTexts = { keysToFetch ->
        moduleDataSource.loadVerseTextsByNativeKeys(bibleModule, keysToFetch)
      },
    )
    missing.forEach { nativeKey ->
      val rawText = rawTexts[nativeKey] ?: return@forEach
      val cleaned = stripMarkers(rawText, spaceSeparated)
      if (cleaned.isBlank()) return@forEach
      plainTexts[nativeKey] = cleaned
      // The HTML form is stored only for keys that got a non-blank plain text.
      htmlTexts?.put(nativeKey, stripMarkers(rawText, spaceSeparated, keepingFormattingAsHtml = true))
    }
  }

  /**
   * Builds renderable spans from ordered [entries] and their plain texts.
   * Without inline numbers, verse texts are separated by newlines.
   * When [inlineNumbering] requests numbers, each verse is prefixed with its number
   * (chapter:verse when the chapter changes) and separated by newlines.
   */
  fun buildSpans(
    entries: List<BibleVersePlainTextEntry>,
    plainTexts: Map<NativeVerseKey, String>,
    inlineNumbering: InlineNumbering,
    htmlTexts: Map<NativeVerseKey, String>? = null,
  ): List<BibleVerseListTextSpan> {
    // Falls back to the plain text when no HTML form is available.
    fun textSpan(entry: BibleVersePlainTextEntry, text: String): BibleVerseListTextSpan =
      BibleVerseListTextSpan(text = text, htmlText = htmlTexts?.get(entry.nativeKey) ?: text)

    // Keeps the caller's order and drops entries with no usable text, so the join below never
    // shows an empty verse.
    val orderedEntries = entries.mapNotNull { entry ->
      plainTexts[entry.nativeKey]?.takeIf { it.isNotBlank() }?.let { text -> entry to text }
    }
    if (orderedEntries.isEmpty()) return emptyList()

    val showInlineNumbers =
      when (inlineNumbering) {
        InlineNumbering.NONE -> false
        InlineNumbering.MULTI_VERSE_ONLY -> orderedEntries.size > 1
        InlineNumbering.ALL_VERSES -> true
      }
    if (!showInlineNumbers) {
      // A lone verse without numbers becomes exactly one span, with no separator.
      if (orderedEntries.size == 1) {
        val (entry, text) = orderedEntries.single()
        return listOf(textSpan(entry, text))
      }
      // Every verse after the first is preceded by a newline span. The result is a flat list:
      // text, "\n", text.
      return orderedEntries.mapIndexed { index, (entry, text) ->
        buildList {
          if (index > 0) {
            add(BibleVerseListTextSpan(text = "\n"))
          }
          add(
            textSpan(entry, text),
          )
        }
      }.flatten()
    }

    // Sized for up to four spans per verse: newline, label, space and text.
    val spans = ArrayList<BibleVerseListTextSpan>(orderedEntries.size * 4)
    // Zero means no verse has been written yet, so the first label is always the bare verse
    // number.
    var previousChapter = 0
    orderedEntries.forEachIndexed { index, (entry, text) ->
      if (index > 0) {
        spans += BibleVerseListTextSpan(text = "\n")
      }
      // The label carries the chapter only when the chapter changes. Display 3:16, 3:17, 4:1 gives
      // the labels "16", "17" and "4:1".
      val verseLabel = if (previousChapter != 0 && entry.displayChapterNumber != previousChapter) {
        "${entry.displayChapterNumber}:${entry.displayVerseNumber}"
      } else {
        "${entry.displayVerseNumber}"
      }
      spans += BibleVerseListTextSpan(text = verseLabel, isVerseNumber = true)
      spans += BibleVerseListTextSpan(text = " ")
      spans += textSpan(entry, text)
      previousChapter = entry.displayChapterNumber
    }
    return spans
  }

  /** Loads ordered spans for a native chapter/verse range. */
  suspend fun loadSpansForNativeRange(
    bibleModule: String,
    bookNumber: Int,
    startChapter: Int,
    startVerse: Int,
    endChapter: Int,
    endVerse: Int,
    versificationId: String?,
    inlineNumbering: InlineNumbering,
  ): List<BibleVerseListTextSpan> {
    val entries = entriesForNativeRange(
      bibleModule = bibleModule,
      bookNumber = bookNumber,
      startChapter = startChapter,
      startVerse = startVerse,
      endChapter = endChapter,
      endVerse = endVerse,
      versificationId = versificationId,
    )
    // An empty range returns before any text is loaded.
    if (entries.isEmpty()) return emptyList()
    val plainTexts = mutableMapOf<NativeVerseKey, String>()
    // A fresh map means every key is loaded. No HTML map is passed, so spans fall back to plain
    // text.
    ensurePlainTexts(bibleModule, entries.map { it.nativeKey }, plainTexts)
    return buildSpans(
      entries = entries,
      plainTexts = plainTexts,
      inlineNumbering = inlineNumbering,
    )
  }

  /** Loads plain text for a native chapter/verse range. */
  suspend fun loadPlainTextForNativeRange(
    bibleModule: String,
    bookNumber: Int,
    startChapter: Int,
    startVerse: Int,
    endChapter: Int,
    endVerse: Int,
    versificationId: String?,
    inlineNumbering: InlineNumbering,
  ): String {
    val spans = loadSpansForNativeRange(
      bibleModule = bibleModule,
      bookNumber = bookNumber,
      startChapter = startChapter,
      startVerse = startVerse,
      endChapter = endChapter,
      endVerse = endVerse,
      versificationId = versificationId,
      inlineNumbering = inlineNumbering,
    )
    // The spans are flattened into one string, newline spans and verse labels included.
    return BibleVerseListTextSpan.plainText(spans)
  }

  /**
   * The text is trimmed, then Strong numbers, morphology, words of Jesus and inserted-word markers
   * are dropped. For space-separated modules, a space is forced where a Strong number is removed.
   */
  private fun stripMarkers(
    rawText: String,
    spaceSeparated: Boolean,
    keepingFormattingAsHtml: Boolean = false,
  ): String =
    BibleVerseSpecialMarkers.removeSpecialMarkers(
      verseText = rawText.trim(),
      isKeepingStrongNumbers = false,
      isKeepingMorphology = false,
      isForcingSpaceAfterStrongNumber = spaceSeparated,
      isKeepingWordsOfJesus = false,
      isKeepingInsertedWords = false,
      isKeepingFormattingAsHtml = keepingFormattingAsHtml,
    )

  private companion object {
    // The end verse used for chapters that continue past the range's last chapter, so the read
    // covers the rest of that chapter.
    private const val NATIVE_RANGE_END_VERSE_SENTINEL = 999
  }
}
