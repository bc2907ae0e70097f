package ua.fenvovan.mp.domain.bible

import ua.fenvovan.mp.domain.bible.structure.BiblePositionBookDescriptor

/**
 * Read-only structure of one Bible module: books, chapters and verses.
 */
interface BibleModuleStructureRepository {

  /**
   * All lookups are suspend functions, so callers must run inside a coroutine.
   */
  suspend fun listBookDescriptors(moduleAbbreviation: String): List<BiblePositionBookDescriptor>

  suspend fun listChapterNumbers(moduleAbbreviation: String, bookNumber: Int): List<Int>

  suspend fun listVerseNumbers(moduleAbbreviation: String, bookNumber: Int, chapterNumber: Int): List<Int>
}
