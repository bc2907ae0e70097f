/*
 * Refreshes two caller-owned caches in place, in a fixed order: first the present book lists per
 * module, then the highest chapter numbers for the books that open Bible windows need. Neighbours
 * are read from the local snapshot that was just stored, not from the caller's map.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

/**
 * Replaces the cached present book numbers of every listed Bible module with what the module
 * structure repository reports, then caches the highest chapter number of every open Bible window's
 * current book and its immediate present neighbours.
 */
internal suspend fun refreshBibleNavigation(
    bibleModuleAbbreviationsKey: String,
    moduleStructureRepository: BibleModuleStructureRepository,
    presentBookNumbersByModule: MutableMap<String, List<Int>>,
    windows: List<WorkspaceWindow>,
    maxChapterNumberByModuleBook: MutableMap<String, Int>,
) {
    // Splits on the NUL character and drops empty pieces, so a key of A, two NULs and then B
    // yields [A, B], and an empty key yields no modules.
    val moduleAbbreviations = bibleModuleAbbreviationsKey.split(Char(0)).filter { it.isNotEmpty() }
    // All lookups finish before the shared map is cleared, so a throwing call leaves the old cache
    // in place; once cleared, modules that are no longer listed are dropped.
    val refreshed = buildMap {
        moduleAbbreviations.forEach { moduleAbbreviation ->
            put(
                moduleAbbreviation,
                moduleStructureRepository.listBookDescriptors(moduleAbbreviation).map { it.bookNumber },
            )
        }
    }
    presentBookNumbersByModule.clear()
    presentBookNumbersByModule.putAll(refreshed)

    // Collect the current book and one neighbouring present book on each side for every distinct
    // Bible module shown in the workspace; a set keeps duplicate windows from repeating a book.
    val bookNumbersToMaterialize = mutableMapOf<String, MutableSet<Int>>()
    windows.forEach { window ->
        val bibleContent = window.content as? WorkspaceWindowContent.Bible ?: return@forEach
        val present = refreshed[bibleContent.moduleAbbreviation].orEmpty()
        val currentBookNumber = bibleContent.currentBibleReference().bookNumber
        val neededBooks = bookNumbersToMaterialize.getOrPut(bibleContent.moduleAbbreviation) { mutableSetOf() }
        neededBooks += currentBookNumber
        // Neighbours follow the repository's order, not the number plus or minus one: with present
        // books [1, 2, 40] and current book 2, books 1 and 40 are added. If the current book is
        // absent, no neighbours are added.
        val currentBookIndex = present.indexOf(currentBookNumber)
        if (currentBookIndex >= 0) {
            present.getOrNull(currentBookIndex - 1)?.let { previousPresentBook ->
                neededBooks += previousPresentBook
            }
            present.getOrNull(currentBookIndex + 1)?.let { nextPresentBook ->
                neededBooks += nextPresentBook
            }
        }
    }
    bookNumbersToMaterialize.forEach { (moduleAbbreviation, bookNumbers) ->
        bookNumbers.forEach { bookNumber ->
            val chapterCount =
                moduleStructureRepository
                    .listChapterNumbers(
                        moduleAbbreviation,
                        bookNumber,
                    ).maxOrNull()
                    ?.coerceAtLeast(1)
                    ?: 1
            // Each key joins the abbreviation, NUL and the book number. An empty chapter list or a
            // maximum below 1 stores 1, and entries for books not visited here stay untouched.
            maxChapterNumberByModuleBook[moduleAbbreviation + CHAPTER_CACHE_KEY_SEPARATOR + bookNumber] = chapterCount
        }
    }
}

/** Separates the module abbreviation from the book number in chapter cache keys. */
private const val CHAPTER_CACHE_KEY_SEPARATOR = "\u0000"
