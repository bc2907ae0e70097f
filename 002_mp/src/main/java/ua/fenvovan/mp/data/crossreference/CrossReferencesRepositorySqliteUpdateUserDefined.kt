/*
 * Replaces the module description by deleting any existing description rows and inserting one with
 * the new text, then returns true.
 */
package ua.fenvovan.mp.data.crossreference

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase

internal suspend fun replaceUserDefinedDescription(
    database: WritableSqliteDatabase,
    newDescription: String,
): Boolean {
    database.execute(
        "DELETE FROM info WHERE name = ?",
        listOf("description"),
    )
    database.execute(
        "INSERT INTO info (name, value) VALUES (?, ?)",
        listOf("description", newDescription),
    )
    return true
}
