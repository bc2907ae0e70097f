/*
 * Gives relative paths for sync state. Device app state lives under device/, and the cache has its
 * own folder. Metadata, pending ops, bases, transfers, staging and pending applies all sit under
 * sync/.
 */
package ua.fenvovan.mp.domain.storage

object SyncSchema {
    const val DEVICE_APP_STATE_PATH = "device/app.device.json"
    const val CACHE_DIRECTORY = "cache"
    const val METADATA_DIRECTORY = "sync"
    const val METADATA_PATH = "$METADATA_DIRECTORY/metadata.json"
    const val PENDING_OPS_PATH = "$METADATA_DIRECTORY/pending.json"
    const val BASE_CONTENT_DIRECTORY = "$METADATA_DIRECTORY/bases"
    const val TRANSFERS_DIRECTORY = "$METADATA_DIRECTORY/transfers"
    const val STAGING_DIRECTORY = "$METADATA_DIRECTORY/staging"
    const val PENDING_APPLIES_PATH = "$METADATA_DIRECTORY/pending-applies.json"
    /**
     * Both legacy folders fall under device/ or cache/, which
     * ModuleScratchFileRules.matchesRelativePath treats as scratch prefixes.
     */
    const val LEGACY_METADATA_DIRECTORY = "device/sync"
    const val LEGACY_APP_ROOT_SYNC_DIRECTORY = "cache/sync"
}
