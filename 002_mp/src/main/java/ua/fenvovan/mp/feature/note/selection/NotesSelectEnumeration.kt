/*
 * Builds the lists shown by a notes selector: one call returns folders plus notes filtered by a
 * search query, the other returns only folders. Both take a caller-supplied suspend lister that
 * maps a relative folder path to its direct entries, and each folder visited costs one call to it.
 * Nested mode turns a single listing into a depth-first walk of every subtree. Each result carries
 * its sorted items together with matching and total counts.
 */
package ua.fenvovan.mp.feature.note.selection

import ua.fenvovan.mp.common.search.SearchQuery
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.domain.note.NotePaths

/**
 * Pure enumeration logic for the notes selector dialog. Finds folders and notes either at the
 * current folder level or recursively beneath it. Notes are filtered by their filename (top level)
 * or relative path (nested); listed folders are filtered by name or relative path.
 */
object NotesSelectEnumeration {
    suspend fun enumerate(
        folderRelativePath: String,
        showNested: Boolean,
        filterText: String,
        listEntries: suspend (String) -> List<FolderOrNoteEntry>,
    ): NotesSelectEnumerationResult {
        val directory = NotePaths.normalizeRelative(folderRelativePath)
        // The query is parsed once and reused for every note checked below.
        val query = SearchQuery.parse(filterText)
        // These counters track notes only, so folders never change them and items.size can differ
        // from both.
        var matchingNotes = 0
        var totalNotes = 0

        val directEntries = listEntries(directory)
        // After building, the list is sorted with folders first (false orders before true), then
        // by lowercased display name. As a result, nested notes shown by path are interleaved with
        // top-level notes shown by filename.
        val listItems = buildList {
            for (entry in directEntries) {
                when (entry) {
                    is FolderOrNoteEntry.Folder -> {
                        // Subdirectory: always included unconditionally.
                        add(NotesSelectListItem(entry, entry.name))
                        // When showNested is on, also pull eligible notes from the entire sub-tree.
                        if (showNested) {
                            // Each direct subfolder's whole subtree is walked on its own, and
                            // those notes are matched against their relative path instead of their
                            // name.
                            for (noteInSubtree in collectNotesRecursive(entry.relativePath, listEntries)) {
                                totalNotes++
                                val displayPath = noteInSubtree.relativePath
                                if (query.matchesField(displayPath)) {
                                    matchingNotes++
                                    add(NotesSelectListItem(noteInSubtree, displayPath))
                                }
                            }
                        }
                    }
                    is FolderOrNoteEntry.NoteEntry -> {
                        // Every note reached is counted toward the total, even one the query then
                        // rejects.
                        totalNotes++
                        // Top-level note: matched against the filename.
                        val displayName = entry.name
                        if (query.matchesField(displayName)) {
                            matchingNotes++
                            add(NotesSelectListItem(entry, displayName))
                        }
                    }
                }
            }
        }.sortedWith(
            compareBy<NotesSelectListItem> { it.entry !is FolderOrNoteEntry.Folder }
                .thenBy { it.displayName.lowercase() },
        )

        return NotesSelectEnumerationResult(
            items = listItems,
            matchingNotesCount = matchingNotes,
            totalNotesCount = totalNotes,
        )
    }

    /**
     * Works like enumerate but yields folders only, matching each one against both its name and
     * its relative path.
     */
    suspend fun listFolders(
        folderRelativePath: String,
        showNested: Boolean,
        filterText: String,
        listEntries: suspend (String) -> List<FolderOrNoteEntry>,
    ): NotesSelectFolderListResult {
        val directory = NotePaths.normalizeRelative(folderRelativePath)
        val query = SearchQuery.parse(filterText)
        // Nested mode gathers folders at every depth below the directory; otherwise only its
        // direct subfolders are gathered.
        val allFolders = if (showNested) {
            collectFoldersRecursive(directory, listEntries)
        } else {
            listEntries(directory)
                .filterIsInstance<FolderOrNoteEntry.Folder>()
        }
        // A parent's path is a prefix of its descendants' paths, so the parent always sorts ahead
        // of them.
        val matching = allFolders
            .filter { query.matchesAnyField(listOf(it.name, it.relativePath)) }
            .sortedBy { it.relativePath.lowercase() }
        // totalFoldersCount is taken before filtering, so it counts every folder gathered.
        return NotesSelectFolderListResult(
            folders = matching,
            matchingFoldersCount = matching.size,
            totalFoldersCount = allFolders.size,
        )
    }

    /**
     * Walks the directory tree starting at [folderRelativePath] and returns every note
     * found at any depth beneath it, including notes directly in that folder.
     */
    private suspend fun collectNotesRecursive(
        folderRelativePath: String,
        listEntries: suspend (String) -> List<FolderOrNoteEntry>,
    ): List<FolderOrNoteEntry.NoteEntry> = buildList {
        // Notes are added in listing order, and a subfolder's notes are inserted where that
        // subfolder appears.
        for (entry in listEntries(folderRelativePath)) {
            when (entry) {
                is FolderOrNoteEntry.NoteEntry -> add(entry)
                is FolderOrNoteEntry.Folder -> addAll(collectNotesRecursive(entry.relativePath, listEntries))
            }
        }
    }

    /**
     * Returns every folder below the start path, but not the start folder itself, each followed by
     * its own descendants in preorder.
     */
    private suspend fun collectFoldersRecursive(
        folderRelativePath: String,
        listEntries: suspend (String) -> List<FolderOrNoteEntry>,
    ): List<FolderOrNoteEntry.Folder> = buildList {
        for (entry in listEntries(folderRelativePath)) {
            when (entry) {
                is FolderOrNoteEntry.Folder -> {
                    add(entry)
                    addAll(collectFoldersRecursive(entry.relativePath, listEntries))
                }
                is FolderOrNoteEntry.NoteEntry -> Unit
            }
        }
    }
}
