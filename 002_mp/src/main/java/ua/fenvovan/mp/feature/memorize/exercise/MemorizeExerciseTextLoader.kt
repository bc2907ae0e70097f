/*
 * Turns a memorize passage into raw exercise text. It resolves verse entries from the trimmed
 * module abbreviation, collects their plain texts into a map by native key, and keeps verses with
 * non-blank text. It then passes the module's spacing feature and per-book language to the raw
 * text builder. Each stage that comes up empty returns null.
 */
package ua.fenvovan.mp.feature.memorize.exercise

import ua.fenvovan.mp.domain.bible.versification.NativeVerseKey
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.exercise.MemorizeExerciseRawTextBuilder
import ua.fenvovan.mp.domain.memorize.exercise.RawMemorizeText
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListPlainTextLoader

class MemorizeExerciseTextLoader(
  private val verseListPlainTextLoader: BibleVerseListPlainTextLoader,
  private val moduleDataSource: BibleModuleRepository,
) {
  suspend fun loadRawText(
    passage: MemorizePassage,
    title: String? = null,
  ): RawMemorizeText? {
    val moduleAbbr = passage.bibleModuleAbbr.trim()
    if (moduleAbbr.isEmpty()) return null
    // A failure while resolving the range is treated like finding no verses, so the method returns
    // null instead of throwing.
    val entries =
      runCatching {
        verseListPlainTextLoader.entriesForNativeRange(
          bibleModule = moduleAbbr,
          bookNumber = passage.bookNumber,
          startChapter = passage.startChapter,
          startVerse = passage.startVerse,
          endChapter = passage.endChapter,
          endVerse = passage.endVerse,
          versificationId = passage.versificationId,
        )
      }.getOrDefault(emptyList())
    if (entries.isEmpty()) return null
    val plainByNativeKey = mutableMapOf<NativeVerseKey, String>()
    // The loader fills this map in place; a key left without an entry drops its verse below.
    verseListPlainTextLoader.ensurePlainTexts(
      bibleModule = moduleAbbr,
      keys = entries.map { it.nativeKey },
      plainTexts = plainByNativeKey,
    )
    val verseLines =
      entries.mapNotNull { entry ->
        val text = plainByNativeKey[entry.nativeKey]?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        MemorizeExerciseRawTextBuilder.VerseLine(
          verseNumber = entry.displayVerseNumber,
          text = text,
        )
      }
    if (verseLines.isEmpty()) return null
    val features = moduleDataSource.loadContentFeatures(moduleAbbr)
    val info = moduleDataSource.loadInfo(moduleAbbr)?.forBook(passage.bookNumber)
    // Modules without known content features are treated as space-separated.
    val spaceSeparated = features?.spaceSeparated ?: true
    // With no module info for the book, the language is passed as an empty string.
    val languageTag = info?.language.orEmpty()
    return MemorizeExerciseRawTextBuilder.build(
      verses = verseLines,
      isSpaceSeparated = spaceSeparated,
      language = languageTag,
      title = title,
    )
  }
}
