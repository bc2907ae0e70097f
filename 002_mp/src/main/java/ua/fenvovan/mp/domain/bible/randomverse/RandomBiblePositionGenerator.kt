/*
 * Picks a random Bible reference from a module through moduleAccess and can move it back to where
 * a sentence begins. generate does all of its reads inside one withModuleRead block. First
 * generateCandidate chooses a verse, and then rewindToSentenceBeginningIfNeeded may move that
 * verse earlier in the chapter. generateRange calls generate to get a start verse. It then opens a
 * second read block to extend the range forward to the end of the sentence. The same preference
 * and content-feature checks that control rewinding also control this extension.
 */
package ua.fenvovan.mp.domain.bible.randomverse

import kotlin.random.Random
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.bible.RandomVersePreferences

class RandomBiblePositionGenerator(
   private val moduleAccess: RandomVerseModuleAccess
) {
   /**
    * One checker is shared by rewinding in generate and by extending to the sentence end in
    * generateRange.
    */
   private val sentenceBeginningSplitChecker = SentenceBeginningSplitChecker()

   /**
    * Generates a random position using the given preferences.
    *
    * @param moduleAbbreviation Bible module id.
    * @param currentBookNumber Current Bible book, used when resolving [RandomVersePreferences.bookSet].
    * @param preferences Random-reference filters and display preferences.
    * @param customBookSets Saved custom book sets used by [RandomVersePreferences.bookSet].
    * @param random Randomness source.
    * @return Random position, optionally aligned to the start of a sentence, or null if no candidate is found.
    */
   suspend fun generate(
      moduleAbbreviation: String,
      currentBookNumber: Int?,
      preferences: RandomVersePreferences,
      customBookSets: List<CustomBookSet>,
      random: Random = kotlin.random.Random.Default
   ): BibleReference? {
      // A module name that is blank after trimming returns null before any module access happens.
      val module = moduleAbbreviation.trim()
      if (module.isEmpty()) {
         return null
      }

      // Inside this block, return@withModuleRead null leaves only the lambda. generate then
      // returns whatever the block produced.
      return moduleAccess.withModuleRead(module) {
         // The candidate and the rewind step both use these normalized preferences, so they see
         // the same filter values.
         val normalizedPreferences = preferences.normalized()
         val candidate = generateCandidate(
            moduleAbbreviation = module,
            currentBookNumber = currentBookNumber,
            preferences = normalizedPreferences,
            customBookSets = customBookSets,
            random = random
         ) ?: return@withModuleRead null

         rewindToSentenceBeginningIfNeeded(
            moduleAbbreviation = module,
            reference = candidate,
            preferences = normalizedPreferences
         )
      }
   }

   /**
    * Returns a start verse plus an inclusive end verse in the same chapter, or null when generate
    * finds nothing. Without sentence alignment, the range is that single verse.
    */
   suspend fun generateRange(
      moduleAbbreviation: String,
      currentBookNumber: Int?,
      preferences: RandomVersePreferences,
      customBookSets: List<CustomBookSet>,
      random: Random = kotlin.random.Random.Default
   ): RandomBiblePositionRange? {
      val start = generate(
         moduleAbbreviation = moduleAbbreviation,
         currentBookNumber = currentBookNumber,
         preferences = preferences,
         customBookSets = customBookSets,
         random = random
      ) ?: return null

      val normalizedPreferences = preferences.normalized()
      // A start with no verse number becomes a range that ends at verse 1.
      val startVerse = start.verseNumber
         ?: return RandomBiblePositionRange(start = start, endVerseNumberInclusive = 1)
      if (!normalizedPreferences.fromSentenceBeginning) {
         return RandomBiblePositionRange(start = start, endVerseNumberInclusive = startVerse)
      }

      // The name is trimmed the same way generate trims it. It cannot be blank here, because
      // generate would already have returned null.
      val module = moduleAbbreviation.trim()
      return moduleAccess.withModuleRead(module) {
         val contentFeatures = moduleAccess.contentFeatures(module)
         // This is the same gate as rewinding. For example, a module without periods at sentence
         // end that starts at verse 5 gets the range 5..5.
         if (!contentFeatures.periodsAtSentenceEnd || !contentFeatures.spaceSeparated) {
            return@withModuleRead RandomBiblePositionRange(start = start, endVerseNumberInclusive = startVerse)
         }

         val orderedVerseNumbers = moduleAccess.listVerseNumbers(
            moduleAbbreviation = module,
            bookNumber = start.bookNumber,
            chapterNumber = start.chapterNumber
         )
         val orderedVerseTexts = moduleAccess.verseTextsInCurrentNumbering(
            moduleAbbreviation = module,
            bookNumber = start.bookNumber,
            chapterNumber = start.chapterNumber
         )
         // The start has already been rewound to a sentence beginning, so the expansion runs from
         // there to the verse that closes the sentence.
         val endVerse = sentenceBeginningSplitChecker.expandToSentenceEnd(
            startVerseNumber = startVerse,
            orderedVerseNumbers = orderedVerseNumbers,
            verseTextsByNumber = orderedVerseTexts,
            language = moduleAccess.moduleLanguage(module),
            spaceSeparated = contentFeatures.spaceSeparated
         )

         RandomBiblePositionRange(
            start = start,
            endVerseNumberInclusive = endVerse
         )
      }
   }

   /**
    * Two modes. In single-chapter mode, a verse is drawn uniformly from one fixed chapter.
    * Otherwise a book is drawn uniformly, then a chapter in that book, then a verse. Because each
    * level is drawn separately, a one-chapter book is picked as often as a fifty-chapter book. Any
    * empty list along the way yields null.
    */
   private suspend fun generateCandidate(
      moduleAbbreviation: String,
      currentBookNumber: Int?,
      preferences: RandomVersePreferences,
      customBookSets: List<CustomBookSet>,
      random: Random
   ): BibleReference? {
      return if (preferences.inSingleChapter) {
         // The saved chapter, with its numbering flag, is mapped to the module's current numbering
         // before its verses are listed.
         val currentPosition = moduleAccess.storedChapterToCurrent(
            moduleAbbreviation = moduleAbbreviation,
            bookNumber = preferences.singleChapterBookNumber,
            chapterNumber = preferences.singleChapterChapterNumber,
            russianNumbering = preferences.singleChapterRussianNumbering
         )
         val bookNumber = currentPosition.bookNumber
         val chapterNumber = currentPosition.chapterNumber
         val verseNumbers = moduleAccess.listVerseNumbers(
            moduleAbbreviation = moduleAbbreviation,
            bookNumber = bookNumber,
            chapterNumber = chapterNumber
         )
         if (verseNumbers.isEmpty()) {
            return null
         }

         // nextInt(size) yields an index from 0 to size-1. For a list of size 3, the possible
         // indices are 0, 1 and 2.
         val verseNumber = verseNumbers[random.nextInt(verseNumbers.size)]
         BibleReference(
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            moduleAbbreviation = moduleAbbreviation
         )
      } else {
         val availableBookNumbers = moduleAccess.listBookNumbers(moduleAbbreviation)
         if (availableBookNumbers.isEmpty()) {
            return null
         }

         val selectedBookNumbers = BookSetResolver.resolveBookNumbersOrUnfiltered(
            selection = preferences.bookSet,
            customBookSets = customBookSets,
            currentBookNumber = currentBookNumber
         )
         // A null from the resolver means no filtering. Otherwise the module's books are
         // intersected with the selection, and the module's order is kept. If the selection shares
         // no books with the module, the result is empty.
         val filteredBookNumbers = if (selectedBookNumbers == null) {
            availableBookNumbers
         } else {
            availableBookNumbers.filter(selectedBookNumbers::contains)
         }
         if (filteredBookNumbers.isEmpty()) {
            return null
         }

         // Each remaining book has an equal chance, whatever its size.
         val bookNumber = filteredBookNumbers[random.nextInt(filteredBookNumbers.size)]
         val chapterNumbers = moduleAccess.listChapterNumbers(moduleAbbreviation, bookNumber)
         if (chapterNumbers.isEmpty()) {
            return null
         }
         val chapterNumber = chapterNumbers[random.nextInt(chapterNumbers.size)]
         val verseNumbers = moduleAccess.listVerseNumbers(moduleAbbreviation, bookNumber, chapterNumber)
         if (verseNumbers.isEmpty()) {
            return null
         }

         // This takes the first listed verse, which is not necessarily verse 1.
         val verseNumber = if (preferences.firstVerseOfRandomChapter) {
            verseNumbers.first()
         } else {
            verseNumbers[random.nextInt(verseNumbers.size)]
         }
         BibleReference(
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            moduleAbbreviation = moduleAbbreviation
         )
      }
   }

   /**
    * Returns the reference unchanged in four cases: the preference is off, the module lacks either
    * content feature, the reference has no verse number, or the chapter lists no verses.
    */
   private suspend fun rewindToSentenceBeginningIfNeeded(
      moduleAbbreviation: String,
      reference: BibleReference,
      preferences: RandomVersePreferences
   ): BibleReference {
      if (!preferences.fromSentenceBeginning) {
         return reference
      }

      val contentFeatures = moduleAccess.contentFeatures(moduleAbbreviation)
      if (!contentFeatures.periodsAtSentenceEnd || !contentFeatures.spaceSeparated) {
         return reference
      }

      val verseNumber = reference.verseNumber ?: return reference
      val orderedVerseNumbers = moduleAccess.listVerseNumbers(
         moduleAbbreviation = moduleAbbreviation,
         bookNumber = reference.bookNumber,
         chapterNumber = reference.chapterNumber
      )
      if (orderedVerseNumbers.isEmpty()) {
         return reference
      }

      // The texts are taken in current numbering so that they line up with the verse numbers
      // listed above.
      val orderedVerseTexts = moduleAccess.verseTextsInCurrentNumbering(
         moduleAbbreviation = moduleAbbreviation,
         bookNumber = reference.bookNumber,
         chapterNumber = reference.chapterNumber
      )
      val beginningVerseNumber = sentenceBeginningSplitChecker.rewindToSentenceBeginning(
         verseNumber = verseNumber,
         orderedVerseNumbers = orderedVerseNumbers,
         verseTextsByNumber = orderedVerseTexts,
         language = moduleAccess.moduleLanguage(moduleAbbreviation),
         spaceSeparated = contentFeatures.spaceSeparated
      )
      // Only the verse changes. The book, chapter and module stay the same.
      return reference.copy(verseNumber = beginningVerseNumber)
   }
}
