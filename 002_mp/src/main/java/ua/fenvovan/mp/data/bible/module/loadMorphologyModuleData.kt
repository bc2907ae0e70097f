/*
 * Loads morphology data from a module database by handing the work entirely to
 * MorphologyModuleDataSqliteLoader, with no checks or changes here.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.data.dictionary.MorphologyModuleDataSqliteLoader
import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.dictionary.MorphologyModuleData

internal suspend fun loadMorphologyModuleData(
    database: SqliteDatabase,
): MorphologyModuleData = MorphologyModuleDataSqliteLoader.load(database)
