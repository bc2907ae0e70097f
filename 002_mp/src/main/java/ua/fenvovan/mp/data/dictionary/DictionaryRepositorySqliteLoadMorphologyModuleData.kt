package ua.fenvovan.mp.data.dictionary

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.domain.dictionary.MorphologyModuleData

/** Loads the morphology module data from [database]. */
internal suspend fun DictionaryRepositorySqlite.loadMorphologyModuleData(
    database: SqliteDatabase,
): MorphologyModuleData = MorphologyModuleDataSqliteLoader.load(database)
