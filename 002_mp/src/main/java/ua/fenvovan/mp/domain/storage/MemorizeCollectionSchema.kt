/*
 * Holds the kind tag, schema version and default memorize collection path.
 */
package ua.fenvovan.mp.domain.storage

object MemorizeCollectionSchema {
    const val KIND = "memorize_collection"
    const val SCHEMA_VERSION = 1
    const val DEFAULT_COLLECTION_PATH = "user/memorize/main.memorize.json"
}
