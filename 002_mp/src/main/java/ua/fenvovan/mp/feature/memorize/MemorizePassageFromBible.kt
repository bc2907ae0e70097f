/*
 * Adds a Bible verse range to the active memorize collection, or reselects a stored passage with
 * the same range, and marks the result as the selected passage. It resolves the active collection
 * id from the preferred id and the stored ids, ensures that collection exists, checks for a
 * duplicate range, stores the new passage only when none is found, and then records the selection.
 * The clock and the id generator are lambdas passed in through the constructor.
 */
package ua.fenvovan.mp.feature.memorize

import kotlin.time.Clock
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.memorize.MemorizeActiveCollection
import ua.fenvovan.mp.domain.memorize.MemorizeCollectionRepository
import ua.fenvovan.mp.domain.memorize.MemorizeIds
import ua.fenvovan.mp.domain.memorize.MemorizePassage

class MemorizePassageFromBible(
  private val repository: MemorizeCollectionRepository,
  private val now: () -> String = { Clock.System.now().toString() },
  private val newId: () -> String = { MemorizeIds.newId() },
) {
  suspend fun createOrSelect(
    preferredCollectionId: String,
    start: BibleReferenceNative,
    end: BibleReferenceNative,
    bibleModuleAbbr: String,
  ): MemorizeBibleCreateResult {
    val ids = repository.listCollectionIds()
    val activeId = MemorizeActiveCollection.resolve(preferredCollectionId, ids)
    // One timestamp is shared by collection creation, the passage's dateAdded, the upsert and the
    // selection.
    val ts = now()
    // The collection named "main" gets the display name "Main"; any other collection is named by
    // its id.
    val collection =
      repository.ensureCollection(
        activeId,
        ts,
        if (activeId == "main") "Main" else activeId,
      )
    // The book number comes only from start, and versificationId falls back to end's when start's
    // is null.
    val candidate =
      MemorizePassage(
        id = newId(),
        bookNumber = start.bookNumber,
        startChapter = start.chapterNumber,
        startVerse = start.verseNumber,
        endChapter = end.chapterNumber,
        endVerse = end.verseNumber,
        bibleModuleAbbr = bibleModuleAbbr.trim(),
        versificationId = start.versificationId ?: end.versificationId,
        dateAdded = ts,
      )
    // An already stored passage with the same range is selected instead of adding a new one.
    val duplicate = collection.findingDuplicateRange(candidate)
    val passageId =
      if (duplicate != null) {
        // The candidate's generated id is dropped here, so the returned id is the stored passage's
        // id.
        duplicate.id
      } else {
        repository.upsertPassage(activeId, candidate, ts)
        candidate.id
      }
    repository.setSelectedPassage(activeId, passageId, ts)
    return MemorizeBibleCreateResult(
      passageId = passageId,
      collectionId = activeId,
      alreadyExisted = duplicate != null,
    )
  }
}
