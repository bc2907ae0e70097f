/*
 * Read-only checks on a lookup database: whether the lookup_topic_suffixes table exists, and which
 * version string the info table holds.
 */
@file:JvmName("DictionaryLookupIndexBuilderKt")

package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.data.sqlite.SqliteDatabase

internal suspend fun SqliteDatabase.currentLookupHasTopicSuffixes(): Boolean =
    query(
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
        listOf("lookup_topic_suffixes")
    ).isNotEmpty()

/**
 * Any failure, such as a missing info table, gives null instead of throwing; null also comes back
 * when no row, or more than one row, matches.
 */
internal suspend fun SqliteDatabase.readInfoVersion(): String? =
    runCatching {
        query("SELECT value FROM info WHERE name = ?", listOf("version"))
            .singleOrNull()
            ?.stringAt(0)
    }.getOrNull()
