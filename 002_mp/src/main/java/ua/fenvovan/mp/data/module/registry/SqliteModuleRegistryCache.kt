/*
 * Caches a module registry in an SQLite file and answers queries on it: all modules, modules for
 * one language, modules matching kind/abbreviation keys, language codes and the stored version.
 * Every read goes through withDatabase, which opens the file, creates missing tables and indexes,
 * and runs the query only when the registry_meta row holds schema version 2 and a parseable
 * registry version; otherwise the read yields null or an empty list. save deletes the file and
 * rewrites the meta row and every module row in one transaction block, numbering rows so reads can
 * restore that order with ORDER BY row_order. All values are stored as TEXT: booleans and sizes as
 * text, and lists as JSON strings through the shared json instance.
 */
package ua.fenvovan.mp.data.module.registry

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.TimeSource
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.data.sqlite.configureForBulkWrite
import ua.fenvovan.mp.data.sqlite.restoreAfterBulkWrite
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.LocalizedModuleDescription
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryListFilter

/**
 * Every public method opens and closes its own database handle for the one call, so no connection
 * is kept between calls.
 */
class SqliteModuleRegistryCache(
    private val databaseProvider: SqliteDatabaseProvider,
    private val logger: Logger?,
    private val json: Json = Json {
        /**
         * Unknown JSON keys are skipped when decoding list and description columns, and
         * encodeDefaults writes properties that still hold their default values.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) : ModuleRegistryCache {
    // Returns null when there is no readable cache, because withDatabase runs the block only after
    // readRegistryVersion has returned a value.
    override suspend fun loadVersion(): Long? = withDatabase { database ->
        readRegistryVersion(database)
    }

    // The SQL drops empty language values, and trim with isNotBlank also drops values made only of
    // whitespace; the list is sorted case-insensitively, so "de" comes before "EN".
    override suspend fun loadRegistryLanguages(): List<String>? = withDatabase { database ->
        readRegistryVersion(database) ?: return@withDatabase null
        val startedAt = TimeSource.Monotonic.markNow()
        logger?.log("Module registry DB languages load started")
        // The single selected column is read with stringAt(0), so the alias only names it in ORDER
        // BY.
        database.query(
            """
            SELECT DISTINCT language AS code
            FROM registry_modules
            WHERE language != ''
            ORDER BY code COLLATE NOCASE
            """.trimIndent(),
        )
            .map { row -> row.stringAt(0).trim() }
            .filter(String::isNotBlank)
            .also { languageCodes ->
                logger?.log(
                    "Module registry DB languages load finished: " +
                        "languages=${languageCodes.size}, " +
                        "elapsedMs=${startedAt.elapsedNow().inWholeMilliseconds}",
                )
            }
    }

    // Returns an empty list both for a blank language and when no cache is available, because
    // withDatabase returns null in that case.
    override suspend fun loadModulesForLanguage(
        language: String,
        listFilter: ModuleRegistryListFilter,
    ): List<DownloadableModule> {
        val normalizedLanguage = language.trim()
        // A blank language returns before the database is opened, so it is never bound as an empty
        // argument.
        if (normalizedLanguage.isEmpty()) return emptyList()
        return withDatabase { database ->
            val startedAt = TimeSource.Monotonic.markNow()
            logger?.log(
                "Module registry DB language modules load started: " +
                    "language=$normalizedLanguage, filter=${listFilter.name}",
            )
            val sql = modulesForLanguageSql(listFilter)
            val modules = database.query(
                sql = sql,
                bindArgs = listOf(normalizedLanguage),
            ).mapNotNull(::toDownloadableModule)
            logger?.log(
                "Module registry DB language modules load finished: " +
                    "language=$normalizedLanguage, filter=${listFilter.name}, " +
                    "modules=${modules.size}, elapsedMs=${startedAt.elapsedNow().inWholeMilliseconds}",
            )
            modules
        }.orEmpty()
    }

    // The outer runCatching also catches errors from openWritableDatabase, which is called outside
    // withDatabase's own runCatching; cancellation is rethrown and any other failure gives an
    // empty list.
    override suspend fun loadModules(listFilter: ModuleRegistryListFilter): List<DownloadableModule> =
        runCatching {
            withDatabase { database ->
                readRegistryVersion(database) ?: return@withDatabase emptyList()
                val startedAt = TimeSource.Monotonic.markNow()
                logger?.log("Module registry DB list load started: filter=${listFilter.name}")
                // With no predicate the WHERE clause is an empty string, so every row is returned
                // in saved order.
                val hiddenPredicate = listFilter.sqlHiddenPredicate()
                val whereClause = hiddenPredicate
                    ?.let { predicate -> "WHERE $predicate" }
                    .orEmpty()
                val sql = """
                    SELECT id, kind, abbreviation, language, article_language, region, description,
                           localized_descriptions_json, info_html, file_name, update_date, update_comments,
                           size_text, size_bytes, hidden, license_html, is_default, dependencies_json,
                           expected_paths_json, candidate_urls_json
                    FROM registry_modules
                    $whereClause
                    ORDER BY row_order
                    """.trimIndent()
                val modules = database.query(sql).mapNotNull(::toDownloadableModule)
                logger?.log(
                    "Module registry DB list load finished: filter=${listFilter.name}, " +
                        "modules=${modules.size}, elapsedMs=${startedAt.elapsedNow().inWholeMilliseconds}",
                )
                modules
            }.orEmpty()
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            emptyList()
        }

    // Keys are trimmed and matched ignoring case, so (kind, " KJV ") and (kind, "kjv") collapse to
    // one lookup; only the first spelling is kept.
    override suspend fun loadModulesMatching(
        keys: Collection<Pair<ModuleKind, String>>,
    ): List<DownloadableModule> {
        // Entries whose abbreviation is blank after trimming are dropped, and if none remain the
        // database is never opened.
        val normalizedKeys = keys
            .map { (kind, abbreviation) -> kind to abbreviation.trim() }
            .filter { (_, abbreviation) -> abbreviation.isNotEmpty() }
            .distinctBy { (kind, abbreviation) -> kind to abbreviation.lowercase(Locale.ROOT) }
        // An empty key list would build an empty WHERE clause, so it returns first.
        if (normalizedKeys.isEmpty()) return emptyList()
        return withDatabase { database ->
            readRegistryVersion(database) ?: return@withDatabase emptyList()
            val startedAt = TimeSource.Monotonic.markNow()
            logger?.log("Module registry DB matching load started: keys=${normalizedKeys.size}")
            // Queries in chunks to keep the number of bound parameters per statement bounded.
            normalizedKeys.chunked(200).flatMap { chunk ->
                val predicates = chunk.joinToString(" OR ") {
                    "(kind = ? AND abbreviation = ? COLLATE NOCASE)"
                }
                // Each key adds two placeholders, kind name then abbreviation, in the same order
                // as the OR-joined predicates: 450 keys become chunks of 200, 200 and 50, binding
                // 400, 400 and 100 arguments. Results are joined chunk by chunk, so the order is
                // row_order only within each chunk.
                val args = chunk.flatMap { (kind, abbreviation) ->
                    listOf(kind.name, abbreviation)
                }
                database.query(
                    sql = """
                        SELECT id, kind, abbreviation, language, article_language, region, description,
                               localized_descriptions_json, info_html, file_name, update_date, update_comments,
                               size_text, size_bytes, hidden, license_html, is_default, dependencies_json,
                               expected_paths_json, candidate_urls_json
                        FROM registry_modules
                        WHERE $predicates
                        ORDER BY row_order
                    """.trimIndent(),
                    bindArgs = args,
                ).mapNotNull(::toDownloadableModule)
            }.also { modules ->
                logger?.log(
                    "Module registry DB matching load finished: keys=${normalizedKeys.size}, " +
                        "modules=${modules.size}, elapsedMs=${startedAt.elapsedNow().inWholeMilliseconds}",
                )
            }
        }.orEmpty()
    }

    // On success this returns the stored version and every decodable row; a missing or outdated
    // cache returns null without deleting anything.
    override suspend fun load(): ModuleRegistry? =
        runCatching {
            withDatabase { database ->
                val version = readRegistryVersion(database) ?: return@withDatabase null
                val startedAt = TimeSource.Monotonic.markNow()
                logger?.log("Module registry DB full load started")
                val rows = database.query(
                    """
                    SELECT id, kind, abbreviation, language, article_language, region, description,
                           localized_descriptions_json, info_html, file_name, update_date, update_comments,
                           size_text, size_bytes, hidden, license_html, is_default, dependencies_json,
                           expected_paths_json, candidate_urls_json
                    FROM registry_modules
                    ORDER BY row_order
                    """.trimIndent(),
                )
                val modules = rows.mapNotNull(::toDownloadableModule)
                logger?.log(
                    "Module registry DB full load finished: version=$version, " +
                        "modules=${modules.size}, elapsedMs=${startedAt.elapsedNow().inWholeMilliseconds}",
                )
                ModuleRegistry(version = version, modules = modules)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Only errors that escape withDatabase reach this handler, such as failures while
            // opening the file, because withDatabase catches its own read errors; cancellation was
            // already rethrown above.
            logger?.log("Module registry DB cache could not be loaded: ${error.withCauses()}")
            // Deletes the cache files after a failed load; null is then returned by getOrElse.
            databaseProvider.deleteDatabaseFiles("module-registry/registry-cache.SQLite3")
        }.getOrElse { _ ->
            null
        }

    // Rebuilds the whole cache from moduleRegistry. Errors are logged and the files are deleted,
    // so a partly written file is not left behind; cancellation is rethrown only after that
    // cleanup.
    override suspend fun save(
        moduleRegistry: ModuleRegistry,
        uiLanguage: String,
    ) {
        runCatching {
            // Deleting the file first means every save starts from an empty database, with no rows
            // or schema left from an older cache.
            databaseProvider.deleteDatabaseFiles("module-registry/registry-cache.SQLite3")
            // A null database ends save through a non-local return, so nothing is logged and
            // nothing is written.
            val database = databaseProvider.openWritableDatabase(
                path = "module-registry/registry-cache.SQLite3",
            ) ?: return
            val startedAt = TimeSource.Monotonic.markNow()
            logger?.log(
                "Module registry DB cache save started: version=${moduleRegistry.version}, " +
                    "modules=${moduleRegistry.modules.size}, uiLanguage=$uiLanguage",
            )
            try {
                ensureSchema(database)
                database.configureForBulkWrite()
                // row_order comes from the index in the deduplicated list, so the order of the
                // given modules is kept. The log lines count moduleRegistry.modules, which is the
                // list before deduplication.
                val uniqueModules = moduleRegistry.modules.deduplicateById()
                // Args are built before the transaction opens, so description resolution and JSON
                // encoding run outside the write.
                val rows = uniqueModules.mapIndexed { index, module ->
                    module.withUiLanguageResolvedDescription(uiLanguage).toArgs(index)
                }
                // The meta row and all module rows are written in one transaction block. The meta
                // row is what readRegistryVersion checks before any query is allowed.
                database.transaction {
                    database.execute("DELETE FROM registry_modules")
                    // The literal '2' must equal the schema version that readRegistryVersion
                    // accepts; if it is changed in only one place, every saved cache reads as
                    // absent.
                    database.execute(
                        "INSERT OR REPLACE INTO registry_meta (id, schema_version, registry_version) VALUES ('current', '2', ?)",
                        listOf(moduleRegistry.version.toString()),
                    )
                    rows.forEach { row ->
                        database.execute(
                            """
                            INSERT INTO registry_modules (
                                row_order, id, kind, abbreviation, language, article_language, region, description,
                                localized_descriptions_json, info_html, file_name, update_date, update_comments,
                                size_text, size_bytes, hidden, license_html, is_default, dependencies_json,
                                expected_paths_json, candidate_urls_json
                            ) VALUES (
                                ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
                                ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
                                ?
                            )
                            """.trimIndent(),
                            row,
                        )
                    }
                }
                // Reached only when the transaction returns normally; after an exception the
                // finally block just closes the handle.
                database.restoreAfterBulkWrite()
                logger?.log(
                    "Module registry DB cache save finished: version=${moduleRegistry.version}, " +
                        "modules=${moduleRegistry.modules.size}, " +
                        "elapsedMs=${startedAt.elapsedNow().inWholeMilliseconds}",
                )
            } finally {
                database.close()
            }
        }.onFailure { error ->
            logger?.log("Module registry DB cache could not be saved: ${error.withCauses()}")
            databaseProvider.deleteDatabaseFiles("module-registry/registry-cache.SQLite3")
            if (error is CancellationException) throw error
        }
    }

    // Opens the cache and runs block only when readRegistryVersion finds a usable meta row, then
    // always closes the handle. A null result means no cache, a read error (logged) or a null from
    // block, and callers cannot tell these apart.
    private suspend fun <T> withDatabase(
        block: suspend (WritableSqliteDatabase) -> T?,
    ): T? {
        // This open is outside runCatching, so its exceptions reach the caller instead of being
        // logged here.
        val database = databaseProvider.openWritableDatabase(
            path = "module-registry/registry-cache.SQLite3",
        ) ?: return null
        return runCatching {
            try {
                ensureSchema(database)
                // ensureSchema has just created empty tables on a new file, so the meta lookup
                // returns no row and the block is skipped.
                if (readRegistryVersion(database) == null) {
                    null
                } else {
                    block(database)
                }
            } finally {
                database.close()
            }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            // Cancellation was rethrown above; any other failure while building the schema or
            // reading is logged with its causes and turns into null.
            logger?.log("Module registry DB cache could not be read: ${error.withCauses()}")
            null
        }
    }

    // Returns null when the 'current' row is missing, its schema version is not the integer 2, or
    // the registry version is not a Long. For example, ("2", "17") gives 17, while ("1", "17") or
    // ("2", "abc") give null.
    private suspend fun readRegistryVersion(database: WritableSqliteDatabase): Long? {
        val meta = database.query(
            sql = """
                SELECT schema_version, registry_version
                FROM registry_meta
                WHERE id = 'current'
            """.trimIndent(),
        ).firstOrNull() ?: return null
        val schemaVersion = meta.stringAt(0).toIntOrNull() ?: return null
        if (schemaVersion != 2) return null
        return meta.stringAt(1).toLongOrNull()
    }

    // Every statement uses IF NOT EXISTS, so running this before each read and save is idempotent.
    // All module columns are TEXT NOT NULL, which is why toArgs turns null sizes into an empty
    // string.
    private suspend fun ensureSchema(database: WritableSqliteDatabase) {
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS registry_meta (
                id TEXT PRIMARY KEY,
                schema_version TEXT NOT NULL,
                registry_version TEXT NOT NULL
            )
            """.trimIndent(),
        )
        // id is the primary key, so two rows with the same id would fail the plain INSERT in save.
        // deduplicateById runs before that insert.
        database.execute(
            """
            CREATE TABLE IF NOT EXISTS registry_modules (
                row_order INTEGER NOT NULL,
                id TEXT PRIMARY KEY,
                kind TEXT NOT NULL,
                abbreviation TEXT NOT NULL,
                language TEXT NOT NULL,
                article_language TEXT NOT NULL,
                region TEXT NOT NULL,
                description TEXT NOT NULL,
                localized_descriptions_json TEXT NOT NULL,
                info_html TEXT NOT NULL,
                file_name TEXT NOT NULL,
                update_date TEXT NOT NULL,
                update_comments TEXT NOT NULL,
                size_text TEXT NOT NULL,
                size_bytes TEXT NOT NULL,
                hidden TEXT NOT NULL,
                license_html TEXT NOT NULL,
                is_default TEXT NOT NULL,
                dependencies_json TEXT NOT NULL,
                expected_paths_json TEXT NOT NULL,
                candidate_urls_json TEXT NOT NULL
            )
            """.trimIndent(),
        )
        database.execute(
            """
            CREATE INDEX IF NOT EXISTS registry_modules_language
            ON registry_modules (language)
            """.trimIndent(),
        )
        database.execute(
            """
            CREATE INDEX IF NOT EXISTS registry_modules_language_nocase
            ON registry_modules (language COLLATE NOCASE)
            """.trimIndent(),
        )
        database.execute(
            """
            CREATE INDEX IF NOT EXISTS registry_modules_article_language_nocase
            ON registry_modules (article_language COLLATE NOCASE)
            """.trimIndent(),
        )
        database.execute(
            """
            CREATE INDEX IF NOT EXISTS registry_modules_hidden_language
            ON registry_modules (hidden, language)
            """.trimIndent(),
        )
        database.execute(
            """
            CREATE INDEX IF NOT EXISTS registry_modules_hidden_article_language
            ON registry_modules (hidden, article_language)
            """.trimIndent(),
        )
        // Uses the same NOCASE collation as the abbreviation predicate in loadModulesMatching.
        database.execute(
            """
            CREATE INDEX IF NOT EXISTS registry_modules_kind_abbreviation_nocase
            ON registry_modules (kind, abbreviation COLLATE NOCASE)
            """.trimIndent(),
        )
    }

    // Produces 21 values in the exact column order of the INSERT in save, with index as row_order
    // first. Booleans go through toCacheText and a null sizeBytes becomes "", which toLongOrNull
    // reads back as null.
    private fun DownloadableModule.toArgs(
        index: Int,
    ): List<String> =
        listOf(
            index.toString(),
            id,
            kind.name,
            abbreviation,
            language,
            articleLanguage,
            region,
            description,
            encodeLocalizedDescriptions(localizedDescriptions),
            infoHtml,
            fileName,
            updateDate,
            updateComments,
            sizeText,
            sizeBytes?.toString().orEmpty(),
            hidden.toCacheText(),
            licenseHtml,
            defaultModule.toCacheText(),
            encodeStringList(dependencies),
            encodeStringList(expectedPaths),
            encodeStringList(candidateUrls),
        )

    // Column positions 0 to 19 follow the SELECT lists in this class, so every query whose rows
    // are passed here must select the same columns in the same order.
    private fun toDownloadableModule(row: SqliteRow): DownloadableModule? {
        // A kind name that no longer matches a ModuleKind constant returns null, and mapNotNull in
        // the callers drops that row instead of failing the whole load.
        val kind = runCatching { ModuleKind.valueOf(row.stringAt(1)) }.getOrNull() ?: return null
        return DownloadableModule(
            id = row.stringAt(0),
            kind = kind,
            abbreviation = row.stringAt(2),
            language = row.stringAt(3),
            articleLanguage = row.stringAt(4),
            region = row.stringAt(5),
            description = row.stringAt(6),
            localizedDescriptions = decodeLocalizedDescriptions(row.stringAt(7)),
            infoHtml = row.stringAt(8),
            fileName = row.stringAt(9),
            updateDate = row.stringAt(10),
            updateComments = row.stringAt(11),
            sizeText = row.stringAt(12),
            sizeBytes = row.stringAt(13).toLongOrNull(),
            hidden = row.stringAt(14).toCacheBoolean(),
            licenseHtml = row.stringAt(15),
            defaultModule = row.stringAt(16).toCacheBoolean(),
            dependencies = decodeStringList(row.stringAt(17)),
            expectedPaths = decodeStringList(row.stringAt(18)),
            candidateUrls = decodeStringList(row.stringAt(19)),
        )
    }

    private fun encodeStringList(values: List<String>): String =
        json.encodeToString(ListSerializer(String.serializer()), values)

    // Trimmed empty text and "[]" give an empty list without parsing. Otherwise
    // decodePlainJsonStringArray is tried first, and only when it returns null does the full JSON
    // decoder run.
    private fun decodeStringList(value: String): List<String> =
        value.trim()
            .takeIf(String::isNotEmpty)
            ?.takeUnless { it == "[]" }
            ?.let { jsonValue ->
                decodePlainJsonStringArray(jsonValue)
                    ?: runCatching {
                        // Malformed JSON becomes an empty list, so one bad column does not discard
                        // the module.
                        json.decodeFromString(ListSerializer(String.serializer()), jsonValue)
                    }.getOrDefault(emptyList())
            }
            .orEmpty()

    private fun encodeLocalizedDescriptions(values: List<LocalizedModuleDescription>): String =
        json.encodeToString(
            ListSerializer(LocalizedDescriptionCacheDto.serializer()),
            values.map { value ->
                LocalizedDescriptionCacheDto(
                    language = value.language,
                    description = value.description,
                )
            },
        )

    // Unlike decodeStringList the value is not trimmed, so only an exact "" or "[]" skips parsing.
    private fun decodeLocalizedDescriptions(value: String): List<LocalizedModuleDescription> =
        value.takeIf(String::isNotEmpty)
            ?.takeUnless { it == "[]" }
            ?.let {
                // A decoding error gives an empty description list rather than failing the row.
                runCatching {
                    json.decodeFromString(
                        ListSerializer(LocalizedDescriptionCacheDto.serializer()),
                        value,
                    ).map { dto ->
                        LocalizedModuleDescription(
                            language = dto.language,
                            description = dto.description,
                        )
                    }
                }.getOrDefault(emptyList())
            }
            .orEmpty()
}
