/*
 * Holds chapter and verse number lists per module in memory, keyed by module abbreviation plus
 * book and, for verses, chapter. The lists count as valid only while the module database file
 * keeps the size recorded at the last save. Loads check that size first; on a mismatch they drop
 * all of the module's entries, its recorded size and its cache file, then return null. Saves
 * record the current size and skip storing when the file is missing or empty.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

class BibleModuleStructureNumbersStoreInMemory(
    private val moduleFileSystem: FileSystem,
    private val numbersStoreFileSystem: FileSystem,
) {
    private val chaptersByModuleBook = mutableMapOf<String, List<Int>>()
    private val versesByModuleBookChapter = mutableMapOf<String, List<Int>>()
    private val sourceSizeByModule = mutableMapOf<String, Long>()

    suspend fun loadChapterNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
    ): List<Int>? =
        if (isCurrent(moduleAbbreviation)) {
            // Null here means no list was saved for this book, as opposed to stale data.
            chaptersByModuleBook[key(moduleAbbreviation, bookNumber)]
        } else {
            // For example, numbers saved when the file was 1000 bytes are all dropped for every
            // book once it reads 1200.
            clearModule(moduleAbbreviation)
            null
        }

    suspend fun saveChapterNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumbers: List<Int>,
    ) {
        if (!markCurrent(moduleAbbreviation)) return
        chaptersByModuleBook[key(moduleAbbreviation, bookNumber)] = chapterNumbers
        // Only chapter saves write this marker file; verse saves keep their numbers in memory
        // alone.
        numbersStoreFileSystem.write(
            ModuleCacheSchema.bibleModuleStructureCachePath(moduleAbbreviation),
            "chapters".encodeToByteArray(),
        )
    }

    suspend fun loadVerseNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
    ): List<Int>? =
        if (isCurrent(moduleAbbreviation)) {
            versesByModuleBookChapter[key(moduleAbbreviation, bookNumber, chapterNumber)]
        } else {
            clearModule(moduleAbbreviation)
            null
        }

    suspend fun saveVerseNumbers(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
        verseNumbers: List<Int>,
    ) {
        if (!markCurrent(moduleAbbreviation)) return
        versesByModuleBookChapter[key(moduleAbbreviation, bookNumber, chapterNumber)] = verseNumbers
    }

    /**
     * Modules are gathered from both key maps and the recorded sizes, so a module is cleared
     * whether or not it has a recorded size.
     */
    suspend fun invalidateAllModules() {
        (chaptersByModuleBook.keys + versesByModuleBookChapter.keys)
            .map { key -> key.substringBefore(':') }
            .plus(sourceSizeByModule.keys)
            .distinct()
            .forEach { moduleAbbreviation -> clearModule(moduleAbbreviation) }
        // Also removes leftover structure cache files for modules that hold nothing in memory.
        numbersStoreFileSystem.listFiles("module-indexes")
            .filter { file -> file.path.endsWith(".structure-cache.SQLite3") }
            .forEach { file -> numbersStoreFileSystem.delete(file.path) }
    }

    // Cached numbers stay valid only while the module's database file keeps the remembered size.
    private suspend fun markCurrent(moduleAbbreviation: String): Boolean {
        val sourceSizeBytes = moduleSourceSizeBytes(moduleAbbreviation)
        // Null covers both a missing file and a zero-byte file.
        if (sourceSizeBytes != null) {
            sourceSizeByModule[moduleAbbreviation] = sourceSizeBytes
            return true
        }

        return false
    }

    private suspend fun isCurrent(moduleAbbreviation: String): Boolean {
        val sourceSizeBytes = moduleSourceSizeBytes(moduleAbbreviation)
        return if (sourceSizeBytes != null) {
            // A module with no recorded size never matches, so its first load clears it and
            // returns null.
            sourceSizeByModule[moduleAbbreviation] == sourceSizeBytes
        } else {
            false
        }
    }

    private suspend fun moduleSourceSizeBytes(moduleAbbreviation: String): Long? =
        moduleFileSystem.sizeBytes(ModuleStorageSchema.moduleDatabasePath(moduleAbbreviation))?.takeIf { it > 0L }

    private suspend fun clearModule(moduleAbbreviation: String) {
        // The trailing colon keeps clearing "AB" from removing entries of "ABC".
        chaptersByModuleBook.keys.removeAll { key -> key.startsWith("$moduleAbbreviation:") }
        versesByModuleBookChapter.keys.removeAll { key -> key.startsWith("$moduleAbbreviation:") }
        sourceSizeByModule.remove(moduleAbbreviation)
        numbersStoreFileSystem.delete(ModuleCacheSchema.bibleModuleStructureCachePath(moduleAbbreviation))
    }

    /**
     * For example, module "ABC", book 1 gives "ABC:1"; the verse key adds the chapter, as in
     * "ABC:1:3".
     */
    private fun key(moduleAbbreviation: String, bookNumber: Int): String =
        "$moduleAbbreviation:$bookNumber"

    private fun key(moduleAbbreviation: String, bookNumber: Int, chapterNumber: Int): String =
        "$moduleAbbreviation:$bookNumber:$chapterNumber"
}
