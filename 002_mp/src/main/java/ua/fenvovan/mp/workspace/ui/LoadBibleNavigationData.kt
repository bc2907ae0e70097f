/*
 * Refreshes the shared map of present book numbers for each module named in the key. Then, for
 * every Bible window, it gathers the current book and the books just before and after it in that
 * module's list. It stores each gathered book's highest chapter number under the module and book
 * joined by a NUL, with 1 as the floor.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

private suspend fun loadBibleNavigationData(
    bibleModuleAbbreviationsKey: String,
    moduleStructureRepository: BibleModuleStructureRepository,
    presentBookNumbersByModule: MutableMap<String, List<Int>>,
    windows: List<WorkspaceWindow>,
    maxChapterNumberByModuleBook: MutableMap<String, Int>,
) {
    // The key holds the module abbreviations separated by NUL characters.
    val moduleAbbreviations = bibleModuleAbbreviationsKey.split("\u0000")
        .filter(String::isNotEmpty)
    val nextPresentBookNumbersByModule = moduleAbbreviations.associateWith { abbreviation ->
        moduleStructureRepository.listBookDescriptors(abbreviation).map { it.bookNumber }
    }
    // Clearing before putAll leaves the caller's map holding exactly the modules in the key, so
    // modules from an earlier call are dropped.
    presentBookNumbersByModule.clear()
    presentBookNumbersByModule.putAll(nextPresentBookNumbersByModule)

    // For each module: the current book of every Bible window plus its present neighbours.
    val neededBooksByModule = linkedMapOf<String, MutableSet<Int>>()
    windows.forEach { window ->
        val bible = window.content as? WorkspaceWindowContent.Bible ?: return@forEach
        val present = nextPresentBookNumbersByModule[bible.moduleAbbreviation].orEmpty()
        val currentBookNumber = bible.currentBibleReference().bookNumber
        val neededBooks = neededBooksByModule.getOrPut(bible.moduleAbbreviation) { linkedSetOf() }
        neededBooks += currentBookNumber
        // indexOf gives -1 when the book is not listed, and then only the current book is kept.
        // With present books 1, 2, 3 and current book 3, books 3 and 2 are needed.
        val currentIndex = present.indexOf(currentBookNumber)
        if (currentIndex >= 0) {
            present.getOrNull(currentIndex - 1)?.let(neededBooks::add)
            present.getOrNull(currentIndex + 1)?.let(neededBooks::add)
        }
    }

    // This map is never cleared, so entries from earlier calls stay beside the new ones.
    neededBooksByModule.forEach { (moduleAbbreviation, bookNumbers) ->
        bookNumbers.forEach { bookNumber ->
            maxChapterNumberByModuleBook["$moduleAbbreviation\u0000$bookNumber"] =
                moduleStructureRepository.listChapterNumbers(
                    moduleAbbreviation,
                    bookNumber,
                ).maxOrNull()?.coerceAtLeast(1) ?: 1
        }
    }
}
