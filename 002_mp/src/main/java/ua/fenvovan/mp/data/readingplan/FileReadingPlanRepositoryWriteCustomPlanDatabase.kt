/*
 * Writes a custom plan database as an extension on the repository. It refuses an existing file
 * unless replaceExisting is set, and clears leftover database files before creating a new one. It
 * then runs the write action in a single transaction and closes the connection in every case.
 * Unlike the class's private writer, it takes no sync-apply hold and evicts no read handle.
 */
package ua.fenvovan.mp.data.readingplan

import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.readingplan.ReadingPlanCustomSettings
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

internal suspend fun FileReadingPlanRepository.writeCustomPlanDatabase(
    path: String,
    settings: ReadingPlanCustomSettings,
    customBookSets: List<CustomBookSet>,
    rewriteItems: Boolean,
    items: List<ReadingPlanItem>,
    replaceExisting: Boolean,
): Boolean {
    if (!replaceExisting && fileSystem.exists(path)) {
        return false
    }
    if (!replaceExisting) {
        // The main file is absent at this point; remove any remaining database files before creating it.
        databaseProvider.deleteDatabaseFiles(path)
    }
    val database = databaseProvider.openWritableDatabase(path)
        ?: return false
    try {
        database.transaction {
            // The repository is passed explicitly, and the returned action runs at once. An
            // exception from it escapes after the close below.
            writeCustomPlanDatabaseAction(replaceExisting, database, this@writeCustomPlanDatabase, settings, customBookSets, rewriteItems, items)()
        }
    } finally {
        database.close()
    }
    return true
}
