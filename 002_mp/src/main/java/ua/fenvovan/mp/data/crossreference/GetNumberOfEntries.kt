/*
 * Counts the cross-reference rows. It returns 0 when the cross_references table is missing or the
 * count query yields no row.
 */
package ua.fenvovan.mp.data.crossreference

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

internal suspend fun SqliteDatabase.getNumberOfEntries(): Int {
    val crossReferencesTablePresent = hasTable("cross_references")
    if (crossReferencesTablePresent) {
        return query("SELECT count(*) FROM cross_references").firstOrNull()?.intAt(0) ?: 0
    } else {
        return 0
    }
}
