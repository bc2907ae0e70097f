/*
 * Stores a registry snapshot. It first inserts one metadata row holding the cache schema version
 * and the registry version, then inserts the prepared module rows as a batch.
 */
package ua.fenvovan.mp.data.module.registry

import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.module.registry.ModuleRegistry

internal suspend fun writeRegistryRows(
    database: WritableSqliteDatabase,
    moduleRegistry: ModuleRegistry,
    moduleRows: List<List<String?>>,
) {
    // The fixed id 'current' names the single metadata row, and both versions are bound as text.
    database.execute(
        sql = """INSERT INTO registry_meta (id, schema_version, registry_version)
VALUES ('current', ?, ?)""",
        bindArgs = listOf(
            REGISTRY_CACHE_SCHEMA_VERSION.toString(),
            moduleRegistry.version.toString(),
        ),
    )
    // Each inner list must supply its values in the column order of INSERT_REGISTRY_MODULE_SQL.
    database.executeMany(
        sql = INSERT_REGISTRY_MODULE_SQL,
        rows = moduleRows,
    )
}
