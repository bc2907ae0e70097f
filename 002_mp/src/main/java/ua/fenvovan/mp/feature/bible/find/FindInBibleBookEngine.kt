/*
 * Searches the inserted chapters of one Bible book for a query and returns match records for verse
 * text, Strong's-number dictionary topics, remarks, footnote content and injected cross
 * references. findMatches trims the query, and for each content block it joins the searchable
 * words into one space-separated segment whose offsets map back to words. It then runs each source
 * enabled in the shown features and sorts all results into reading order. findMatchRanges chooses
 * regex, whole-word or literal matching and returns inclusive IntRanges; every caller turns
 * range.last + 1 into an exclusive end offset. The object keeps no mutable state, only a fixed
 * comparator and a fixed set of word kinds.
 */
package ua.fenvovan.mp.feature.bible.find

import ua.fenvovan.mp.common.text.htmlToPlainText
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.markup.BibleChapterMarkup
import ua.fenvovan.mp.domain.dictionary.topicForExactDictionaryLoad
import ua.fenvovan.mp.domain.profile.bible.BibleShownFeatures
import ua.fenvovan.mp.feature.bible.rendering.formatBibleRemarkMarkerText
import ua.fenvovan.mp.feature.crossreference.CrossReferencesInBibleTextChapter
import ua.fenvovan.mp.feature.crossreference.formatCrossReferencesBalloonMarkerText

internal object FindInBibleBookEngine {

  /**
   * Entry point. Chapters not in insertedChapterNumbers are ignored by every source, and the
   * per-source lists are combined and re-sorted at the end, so the order in which the sources are
   * collected does not matter.
   */
  fun findMatches(
    query: String,
    options: FindInBibleBookOptions,
    chapterContents: List<BibleChapterContent>,
    insertedChapterNumbers: Set<Int>,
    chapterMarkup: Map<Int, BibleChapterMarkup> = emptyMap(),
    shownFeatures: BibleShownFeatures = BibleShownFeatures.DEFAULT,
    chapterCrossReferences: Map<Int, CrossReferencesInBibleTextChapter> = emptyMap(),
  ): List<FindInBibleBookMatch> {
    val trimmedQuery = query.trim()
    // The query is trimmed first, so a query of "  " becomes empty and returns no matches, just as
    // an empty inserted-chapter set does.
    if (trimmedQuery.isEmpty() || insertedChapterNumbers.isEmpty()) return emptyList()

    val contentsByChapter = chapterContents
      .filter { chapter -> chapter.chapterNumber in insertedChapterNumbers }
      .sortedBy { chapter -> chapter.chapterNumber }

    // Each block is searched on its own, so a verse-text match never spans two blocks.
    val verseMatches = contentsByChapter.flatMap { chapterContent ->
      chapterContent.blocks.flatMap { block ->
        findMatchesInBlock(block, trimmedQuery, options)
      }
    }

    // Remarks come from chapterMarkup keyed by chapter number, not from chapterContents.
    val remarkMatches = if (shownFeatures.showRemarks) {
      findRemarkMatches(trimmedQuery, options, chapterMarkup, insertedChapterNumbers)
    } else {
      emptyList()
    }
    val footnoteMatches = if (shownFeatures.showFootnotes) {
      // The unfiltered chapterContents list is passed in; findFootnoteMatches applies the
      // inserted-chapter filter itself.
      findFootnoteMatches(
        query = trimmedQuery,
        options = options,
        chapterContents = chapterContents,
        insertedChapterNumbers = insertedChapterNumbers,
        showExplanations = shownFeatures.showExplanations,
      )
    } else {
      emptyList()
    }
    val crossReferenceMatches = if (shownFeatures.showCrossReferences) {
      findInjectedCrossReferenceMatches(
        query = trimmedQuery,
        options = options,
        chapterCrossReferences = chapterCrossReferences,
        insertedChapterNumbers = insertedChapterNumbers,
        shownFeatures = shownFeatures,
      )
    } else {
      emptyList()
    }
    // The final sort puts matches from the different sources into one reading order, so a remark
    // on word 3 comes before verse text anchored at word 5 of the same verse.
    return (verseMatches + remarkMatches + footnoteMatches + crossReferenceMatches)
      .sortedWith(findMatchReadingOrderComparator)
  }

  /**
   * Orders matches as they are read: by chapter, verse, anchor word, match source and finally the
   * offset of the match inside its segment.
   */
  private val findMatchReadingOrderComparator = compareBy<FindInBibleBookMatch>(
    { it.chapterNumber },
    { it.verseNumber },
    { it.anchorWordNumber() },
    { it.source.ordinal },
    { it.startOffsetInSegment },
  )

  // Remarks and footnotes are anchored at the word they belong to, verse text at its first word.
  private fun FindInBibleBookMatch.anchorWordNumber(): Int =
    when (source) {
      // A null remarkWordKey falls back to the start word, which is the same key for the matches
      // built in this object.
      FindInBibleBookMatchSource.REMARK -> remarkWordKey?.wordNumber ?: startWordKey.wordNumber
      FindInBibleBookMatchSource.FOOTNOTE -> footnoteWordKey?.wordNumber ?: startWordKey.wordNumber
      FindInBibleBookMatchSource.VERSE_TEXT -> startWordKey.wordNumber
    }

  private fun findInjectedCrossReferenceMatches(
    query: String,
    options: FindInBibleBookOptions,
    chapterCrossReferences: Map<Int, CrossReferencesInBibleTextChapter>,
    insertedChapterNumbers: Set<Int>,
    shownFeatures: BibleShownFeatures,
  ): List<FindInBibleBookMatch> {
    // Injected cross references get synthetic word numbers beyond the verse's real words:
    // 9999 for the balloon marker, 10000 + index for each separate link.
    val showBalloon = shownFeatures.showCrossReferencesInPopup
    // Chapters that are inserted but have no cross-reference entry are skipped, and verses are
    // then visited in ascending order.
    return insertedChapterNumbers.sorted().flatMap { chapterNumber ->
      val chapter = chapterCrossReferences[chapterNumber] ?: return@flatMap emptyList()
      chapter.itemsByNativeVerse.entries.sortedBy { it.key }.flatMap { (verseNumber, items) ->
        if (items.isEmpty()) return@flatMap emptyList()
        // In balloon mode the verse returns here, so the individual link labels of that verse are
        // not searched.
        if (showBalloon) {
          // In balloon mode only the marker text shown in the verse is searched.
          val markerText = formatCrossReferencesBalloonMarkerText(
            items.size,
            items.count { it.crossReference.userDefined },
          )
          // Offsets are relative to markerText alone, so the segment offsets and the in-word
          // offsets are equal.
          val wordKey = BibleWordKey(chapterNumber, verseNumber, 9999)
          return@flatMap findMatchRanges(markerText, query, options).map { range ->
            FindInBibleBookMatch(
              chapterNumber = chapterNumber,
              verseNumber = verseNumber,
              startWordKey = wordKey,
              endWordKey = wordKey,
              startOffsetInSegment = range.first,
              endOffsetInSegment = range.last + 1,
              startOffsetInStartWord = range.first,
              endOffsetInEndWord = range.last + 1,
            )
          }
        }
        // Each link label is searched separately, and the item index sets its synthetic word
        // number, so the third link of a verse gets 10002.
        items.mapIndexed { index, item ->
          val wordKey = BibleWordKey(chapterNumber, verseNumber, 10000 + index)
          findMatchRanges(item.label, query, options).map { range ->
            FindInBibleBookMatch(
              chapterNumber = chapterNumber,
              verseNumber = verseNumber,
              startWordKey = wordKey,
              endWordKey = wordKey,
              startOffsetInSegment = range.first,
              endOffsetInSegment = range.last + 1,
              startOffsetInStartWord = range.first,
              endOffsetInEndWord = range.last + 1,
            )
          }
        }.flatten()
      }
    }
  }

  private fun findFootnoteMatches(
    query: String,
    options: FindInBibleBookOptions,
    chapterContents: List<BibleChapterContent>,
    insertedChapterNumbers: Set<Int>,
    showExplanations: Boolean,
  ): List<FindInBibleBookMatch> {
    // Chapters are filtered and sorted as in findMatches, and within each block only
    // footnote-marker words are considered, ordered by verse and then word number.
    return chapterContents
      .filter { chapter -> chapter.chapterNumber in insertedChapterNumbers }
      .sortedBy { chapter -> chapter.chapterNumber }
      .flatMap { chapterContent ->
        chapterContent.blocks.flatMap { block ->
          block.words
            .filter { word -> word.kind == BibleContentWordKind.FOOTNOTE_MARKER }
            .sortedWith(compareBy<BibleContentWord>({ it.verseNumber }, { it.wordNumber }))
            .flatMap { footnoteWord ->
              val markerContent = footnoteWord.markerContent.orEmpty()
              // Marker content that is absent or excluded under the explanations rule yields no
              // matches for this footnote.
              if (!shouldSearchFootnoteMarkerContent(markerContent, showExplanations)) return@flatMap emptyList()
              // Matching runs on the plain text, so the offsets point into the text with markup
              // removed, not into the raw marker content.
              val text = markerContent.htmlToPlainText()
              // Content made only of markup leaves nothing to search once it is converted.
              if (text.isEmpty()) return@flatMap emptyList()
              findMatchRanges(text, query, options).map { range ->
                FindInBibleBookMatch(
                  source = FindInBibleBookMatchSource.FOOTNOTE,
                  footnoteWordKey = footnoteWord.key,
                  chapterNumber = footnoteWord.chapterNumber,
                  verseNumber = footnoteWord.verseNumber,
                  startWordKey = footnoteWord.key,
                  endWordKey = footnoteWord.key,
                  startOffsetInSegment = range.first,
                  endOffsetInSegment = range.last + 1,
                  startOffsetInStartWord = range.first,
                  endOffsetInEndWord = range.last + 1,
                )
              }
            }
        }
      }
  }

  /**
   * Empty marker content is never searched. With explanations shown, only content that carries
   * markup ('<') is searched; otherwise any non-empty content is.
   */
  private fun shouldSearchFootnoteMarkerContent(markerContent: String, showExplanations: Boolean): Boolean {
    if (markerContent.isEmpty()) return false
    if (!showExplanations) return true
    return '<' in markerContent
  }

  private fun findRemarkMatches(
    query: String,
    options: FindInBibleBookOptions,
    chapterMarkup: Map<Int, BibleChapterMarkup>,
    insertedChapterNumbers: Set<Int>,
  ): List<FindInBibleBookMatch> {
    // Chapters are visited in ascending order, and chapters with no markup or no remarks
    // contribute nothing.
    return insertedChapterNumbers.sorted().flatMap { chapterNumber ->
      val remarks = chapterMarkup[chapterNumber]?.remarks.orEmpty()
      if (remarks.isEmpty()) return@flatMap emptyList()

      // Remarks are ordered by verse and then word number, and this order sets the number each
      // remark displays.
      val orderedRemarkKeys = remarks.keys.sortedWith(compareBy<BibleWordKey>({ it.verseNumber }, { it.wordNumber }))
      // Display numbers start at 1 in reading order, so remarks at (2,4), (5,1) and (5,7) get 1, 2
      // and 3.
      val displayIndexByWordKey = orderedRemarkKeys.withIndex().associate { (index, key) -> key to index + 1 }
      orderedRemarkKeys.flatMap { remarkWordKey ->
        val remark = remarks.getValue(remarkWordKey)
        // This local list collects the matches in the remark text first, then the matches in its
        // marker text.
        val remarks = mutableListOf<FindInBibleBookMatch>()
        if (remark.text.isNotEmpty()) {
          remarks += findMatchRanges(remark.text, query, options).map { range ->
            FindInBibleBookMatch(
              source = FindInBibleBookMatchSource.REMARK,
              remarkWordKey = remarkWordKey,
              chapterNumber = remarkWordKey.chapterNumber,
              verseNumber = remarkWordKey.verseNumber,
              startWordKey = remarkWordKey,
              endWordKey = remarkWordKey,
              startOffsetInSegment = range.first,
              endOffsetInSegment = range.last + 1,
              startOffsetInStartWord = range.first,
              endOffsetInEndWord = range.last + 1,
            )
          }
        }
        // The remark's marker text is searched as well.
        val displayedNumber = displayIndexByWordKey.getValue(remarkWordKey)
        // The formatter is given the zero-based position, so the first remark of a chapter passes
        // 0.
        val markerRanges = findMatchRanges(
          text = formatBibleRemarkMarkerText(chapterNumber, displayedNumber - 1),
          query = query,
          options = options,
        )
        remarks += markerRanges.map { range ->
          FindInBibleBookMatch(
            source = FindInBibleBookMatchSource.REMARK,
            remarkWordKey = remarkWordKey,
            chapterNumber = remarkWordKey.chapterNumber,
            verseNumber = remarkWordKey.verseNumber,
            startWordKey = remarkWordKey,
            endWordKey = remarkWordKey,
            startOffsetInSegment = range.first,
            endOffsetInSegment = range.last + 1,
            startOffsetInStartWord = range.first,
            endOffsetInEndWord = range.last + 1,
          )
        }
        remarks
      }
    }
  }

  /**
   * Verse-text matches are found first, and the Strong's-topic search then receives them so it can
   * skip words that already matched.
   */
  private fun findMatchesInBlock(
    block: BibleContentBlock,
    query: String,
    options: FindInBibleBookOptions,
  ): List<FindInBibleBookMatch> {
    // A block with no searchable non-empty words produces no matches.
    val segment = buildSearchableSegment(block) ?: return emptyList()
    // Ranges that cannot be mapped back to a word are dropped. This happens when a match starts on
    // a separator space.
    val verseTextMatches = findMatchRanges(
      text = segment.text,
      query = query,
      options = options,
    ).mapNotNull { range ->
      segment.toMatch(range)
    }
    // Topic matches are appended after the block's verse-text matches, and the final sort in
    // findMatches places them in order.
    return verseTextMatches + findStrongNumberTopicMatches(block, query, options, verseTextMatches)
  }

  /**
   * Also matches the dictionary topic behind Strong's-number words. Such matches cover the whole
   * word and are skipped when a match for the same word already exists.
   */
  private fun findStrongNumberTopicMatches(
    block: BibleContentBlock,
    query: String,
    options: FindInBibleBookOptions,
    existingVerseTextMatches: List<FindInBibleBookMatch>,
  ): List<FindInBibleBookMatch> {
    // At most one topic match is kept per word, even when the topic term matches several times.
    val matches = mutableListOf<FindInBibleBookMatch>()
    block.words
      .filter { word ->
        (word.kind == BibleContentWordKind.STRONG_NUMBER ||
          word.kind == BibleContentWordKind.INTERLINEAR_STRONG_NUMBER) &&
          !word.strongNumberTopic.isNullOrEmpty()
      }
      .forEach { word ->
        val topicTerm = topicForExactDictionaryLoad(word.strongNumberTopic.orEmpty())
        // Only the match/no-match result comes from the topic term; the match always spans the
        // whole displayed word, offset 0 to word.text.length.
        findMatchRanges(topicTerm, query, options).forEach { range ->
          val match = FindInBibleBookMatch(
            chapterNumber = word.chapterNumber,
            verseNumber = word.verseNumber,
            startWordKey = word.key,
            endWordKey = word.key,
            startOffsetInSegment = 0,
            endOffsetInSegment = word.text.length,
            startOffsetInStartWord = 0,
            endOffsetInEndWord = word.text.length,
          )
          // The duplicate check looks at both the earlier verse-text matches and the topic matches
          // already added for this block.
          if (existingVerseTextMatches.none { it.overlapsSameWord(match) } &&
            matches.none { it.overlapsSameWord(match) }
          ) {
            matches += match
          }
        }
      }
    return matches
  }

  /**
   * Offsets are not compared, so any two matches of one source that cover the same start and end
   * words count as the same.
   */
  private fun FindInBibleBookMatch.overlapsSameWord(other: FindInBibleBookMatch): Boolean =
    source == other.source &&
      startWordKey == other.startWordKey &&
      endWordKey == other.endWordKey

  /**
   * Turns a range in the segment into a match on words. For segment "In the" with "In" at [0,2)
   * and "the" at [3,6), range 1..3 starts in "In" at offset 1 and ends in "the" with
   * endOffsetInEndWord 3 + 1 - 3 = 1.
   */
  private fun SearchableSegment.toMatch(range: IntRange): FindInBibleBookMatch? {
    // A range whose first character is the separator space has no word mapping, so it yields no
    // match.
    val start = offsetMapping.mappingAt(range.first) ?: return null
    // If the last character is a separator space, the end falls back to the start word. For range
    // 1..2 the end offset 2 + 1 - 0 = 3 is clamped to the length 2 of "In".
    val end = offsetMapping.mappingAt(range.last) ?: start
    return FindInBibleBookMatch(
      chapterNumber = start.word.chapterNumber,
      verseNumber = start.word.verseNumber,
      startWordKey = start.word.key,
      endWordKey = end.word.key,
      startOffsetInSegment = range.first,
      endOffsetInSegment = range.last + 1,
      startOffsetInStartWord = (range.first - start.startOffset).coerceIn(0, start.word.text.length),
      endOffsetInEndWord = (range.last + 1 - end.startOffset).coerceIn(0, end.word.text.length),
    )
  }

  private fun buildSearchableSegment(block: BibleContentBlock): SearchableSegment? {
    // Only word kinds in SearchableInlineKinds with non-empty text enter the segment.
    val searchableWords = block.words.filter { word -> word.kind in SearchableInlineKinds && word.text.isNotEmpty() }
    if (searchableWords.isEmpty()) return null

    val segmentText = StringBuilder()
    val offsetMapping = mutableListOf<WordOffsetMapping>()
    searchableWords.forEachIndexed { index, word ->
      if (index > 0) {
        // Exactly one space separates adjacent words, so the literal query "In the" matches across
        // two words whatever spacing the source used.
        segmentText.append(' ')
      }
      // The word's start offset is taken after the separator. With words "In" and "the", "the"
      // starts at 3 and ends at 6, exclusive.
      val startOffset = segmentText.length
      segmentText.append(word.text)
      offsetMapping += WordOffsetMapping(
        word = word,
        startOffset = startOffset,
        endOffset = segmentText.length,
      )
    }
    return SearchableSegment(segmentText.toString(), offsetMapping)
  }

  /**
   * Regex mode takes precedence over wholeWords, and literal search is used when neither is set.
   * caseSensitive applies in every mode.
   */
  fun findMatchRanges(
    text: String,
    query: String,
    options: FindInBibleBookOptions,
  ): List<IntRange> = when {
    options.regexEnabled -> findRegexRanges(
      text = text,
      query = query,
      caseSensitive = options.caseSensitive,
    )
    options.wholeWords -> findWholeWordRanges(
      text = text,
      query = query,
      caseSensitive = options.caseSensitive,
    )
    else -> findLiteralRanges(
      text = text,
      query = query,
      caseSensitive = options.caseSensitive,
    )
  }

  private fun findLiteralRanges(
    text: String,
    query: String,
    caseSensitive: Boolean,
  ): List<IntRange> {
    val matches = mutableListOf<IntRange>()
    var searchIndex = 0
    // The search moves forward by one character after each hit, so overlapping matches are all
    // reported: "aa" in "aaa" gives 0..1 and 1..2.
    while (searchIndex <= text.length - query.length) {
      val matchIndex = text.indexOf(
        string = query,
        startIndex = searchIndex,
        ignoreCase = !caseSensitive,
      )
      if (matchIndex < 0) break
      // The range is inclusive, so its last value is matchIndex + query.length - 1.
      matches += matchIndex until matchIndex + query.length
      searchIndex = matchIndex + 1
    }
    return matches
  }

  private fun findWholeWordRanges(
    text: String,
    query: String,
    caseSensitive: Boolean,
  ): List<IntRange> {
    // The query is split on whitespace, each token is escaped and wrapped in \b, and the tokens
    // are joined with \s+. "in the" then matches "In  the" across any run of whitespace, but not
    // "within the".
    val tokens = query.split(Regex("\\s+")).filter { it.isNotEmpty() }
    // A query made only of whitespace has no tokens and yields no matches.
    if (tokens.isEmpty()) return emptyList()
    val regexOptions = if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
    val regex = Regex(
      tokens.joinToString("\\s+") { token -> "\\b${Regex.escape(token)}\\b" },
      regexOptions,
    )
    // findAll reports non-overlapping matches from left to right, unlike the literal search.
    return regex.findAll(text).map { it.range }.toList()
  }

  private fun findRegexRanges(
    text: String,
    query: String,
    caseSensitive: Boolean,
  ): List<IntRange> {
    val regexOptions = if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
    // The query is used as a pattern as written. An invalid pattern throws PatternSyntaxException,
    // a subclass of IllegalArgumentException, so it yields no matches instead of propagating.
    return try {
      Regex(query, regexOptions).findAll(text).map { it.range }.toList()
    } catch (e: IllegalArgumentException) {
      emptyList()
    }
  }

  /**
   * The joined segment text and, for each word in order, where that word sits within it.
   */
  private data class SearchableSegment(
    val text: String,
    val offsetMapping: List<WordOffsetMapping>,
  )

  /**
   * startOffset is inclusive and endOffset exclusive, both in segment coordinates.
   */
  private data class WordOffsetMapping(
    val word: BibleContentWord,
    val startOffset: Int,
    val endOffset: Int,
  )

  /**
   * A linear scan over the words. Offsets that fall on separator spaces, or past the end of the
   * text, return null.
   */
  private fun List<WordOffsetMapping>.mappingAt(offset: Int): WordOffsetMapping? =
    firstOrNull { mapping -> offset in mapping.startOffset until mapping.endOffset }

  /**
   * The word kinds joined into a block's searchable segment. FOOTNOTE_MARKER and CROSS_REFERENCE
   * words are searched here by their displayed text, separately from the footnote-content and
   * injected cross-reference searches.
   */
  private val SearchableInlineKinds = setOf(
    BibleContentWordKind.BOOK_NAME,
    BibleContentWordKind.CHAPTER_TITLE,
    BibleContentWordKind.SUBHEADING,
    BibleContentWordKind.VERSE_NUMBER,
    BibleContentWordKind.VERSE_TEXT,
    BibleContentWordKind.WORDS_OF_JESUS,
    BibleContentWordKind.INSERTED_WORD,
    BibleContentWordKind.INSERTED_WORDS_OF_JESUS,
    BibleContentWordKind.EMPHASIS,
    BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS,
    BibleContentWordKind.NOTE,
    BibleContentWordKind.INTERLINEAR_EXPLANATION,
    BibleContentWordKind.STRONG_NUMBER,
    BibleContentWordKind.INTERLINEAR_STRONG_NUMBER,
    BibleContentWordKind.MORPHOLOGY,
    BibleContentWordKind.FOOTNOTE_MARKER,
    BibleContentWordKind.CROSS_REFERENCE,
    BibleContentWordKind.COMMENTARY_HYPERLINK,
    BibleContentWordKind.ANNOTATION_CATEGORY,
    BibleContentWordKind.ANNOTATION_COMMENT,
  )
}
