/*
 * Removes dropped dictionaries from the live lookup database. For each removed catalog row, its
 * lookup entries are deleted first, then its dictionaries record by id.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupCatalogRow

private suspend fun DictionaryLookupIndexBuilder.updateLookupInPlaceRemovedRows(
    removed: List<DictionaryLookupCatalogRow>,
    liveDb: WritableSqliteDatabase
) {
    for (old in removed) {
        deleteDictionaryLookupRows(liveDb, old.id)
        liveDb.execute("DELETE FROM dictionaries WHERE id = ?", listOf(old.id.toString()))
    }
}
