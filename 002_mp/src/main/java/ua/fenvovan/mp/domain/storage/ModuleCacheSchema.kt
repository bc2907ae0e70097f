/*
 * Builds relative paths for module registry, download archive, operation, index, reference-data,
 * versification and style cache files. The constants name fixed locations, mostly by joining a
 * directory constant with a file name. The functions join a directory constant, the caller's
 * string as given and a suffix.
 */
package ua.fenvovan.mp.domain.storage

object ModuleCacheSchema {
    const val DIAGNOSTICS_DIRECTORY = "diagnostics"
    const val MODULE_REGISTRY_DIRECTORY = "module-registry"
    const val MODULE_DOWNLOAD_ARCHIVES_DIRECTORY = "module-download-archives"
    const val MODULE_OPERATIONS_DIRECTORY = "module-operations"
    const val MODULE_INDEXES_DIRECTORY = "module-indexes"
    const val BIBLE_REFERENCE_DATA_DIRECTORY = "bible-reference-data"
    const val VERSIFICATION_CACHE_DIRECTORY = "versification-cache"
    const val APPEARANCE_STYLE_CACHE_DIRECTORY = "styles"
    const val APPEARANCE_STYLE_CACHE_SUFFIX = ".style.bin"
    const val REGISTRY_JSON_PATH = "$MODULE_REGISTRY_DIRECTORY/registry.json"
    const val REGISTRY_INFO_JSON_PATH = "$MODULE_REGISTRY_DIRECTORY/registry_info.json"
    const val PERSISTED_REGISTRY_JSON_PATH = "$MODULE_REGISTRY_DIRECTORY/persisted_registry.json"
    /**
     * Bare file name with no directory, unlike the prefixed registry paths above.
     */
    const val LEGACY_PERSISTED_REGISTRY_FILE_NAME = "persisted_registry.json"
    const val REGISTRY_CACHE_DATABASE_PATH = "$MODULE_REGISTRY_DIRECTORY/registry-cache.SQLite3"
    const val BIBLE_REFERENCE_DATA_CACHE_PATH = "$BIBLE_REFERENCE_DATA_DIRECTORY/reference-data.json"
    const val BIBLE_MODULE_STRUCTURE_CACHE_SUFFIX = ".structure-cache.SQLite3"
    const val VERSIFICATION_CACHE_SUFFIX = ".cache.SQLite3"
    const val INSTALLED_MODULES_METADATA_CACHE_PATH = "$MODULE_INDEXES_DIRECTORY/installed-modules-metadata.json"
    const val LEGACY_INSTALLED_MODULES_METADATA_CACHE_FILE_NAME = "-modules_cache.json"
    const val BIBLE_SEARCH_WORDS_INDEX_CACHE_SUFFIX = ".search-cache.SQLite3"
    const val DICTIONARIES_LOOKUP_CACHE_PATH = "$MODULE_INDEXES_DIRECTORY/dictionaries-lookup-cache.SQLite3"
    /**
     * Same path plus .tmp, so the temporary file lands in the same directory as the final one.
     */
    const val DICTIONARIES_LOOKUP_TEMP_CACHE_PATH = "$DICTIONARIES_LOOKUP_CACHE_PATH.tmp"

    /**
     * Operation "op1" gets module-operations/op1.json, which sits beside the staging directory
     * module-operations/op1/ built by the next function.
     */
    fun moduleOperationManifestPath(operationId: String): String = "$MODULE_OPERATIONS_DIRECTORY/$operationId.json"

    fun moduleOperationStagingPath(operationId: String, relativePath: String): String = "$MODULE_OPERATIONS_DIRECTORY/$operationId/$relativePath"

    fun moduleDownloadArchivePath(operationId: String): String = "$MODULE_DOWNLOAD_ARCHIVES_DIRECTORY/$operationId.zip"

    /**
     * Abbreviation "KJV" gives module-indexes/KJV.structure-cache.SQLite3, with the name inserted
     * as given.
     */
    fun bibleModuleStructureCachePath(moduleAbbreviation: String): String = "$MODULE_INDEXES_DIRECTORY/$moduleAbbreviation$BIBLE_MODULE_STRUCTURE_CACHE_SUFFIX"

    fun bibleSearchWordsIndexCachePath(moduleAbbreviation: String): String = "$MODULE_INDEXES_DIRECTORY/$moduleAbbreviation$BIBLE_SEARCH_WORDS_INDEX_CACHE_SUFFIX"

    fun bibleSearchWordsIndexTempCachePath(moduleAbbreviation: String): String = "${bibleSearchWordsIndexCachePath(moduleAbbreviation)}.tmp"

    /**
     * Masking with 0xff turns a signed byte such as 0xC3 into 195 rather than -61, and padStart
     * keeps small values two digits wide, so "KJV" gives versification-cache/4b4a56.cache.SQLite3.
     */
    fun versificationCachePath(profile: String): String {
        // File name is the lower-case hex of the profile's UTF-8 bytes.
        val key = profile.toByteArray(Charsets.UTF_8).joinToString("") { byte ->
            (byte.toInt() and 0xff).toString(16).padStart(2, '0')
        }
        return "$VERSIFICATION_CACHE_DIRECTORY/$key$VERSIFICATION_CACHE_SUFFIX"
    }

    /**
     * The style name is used as is, so "Material 1" gives styles/Material 1.style.bin.
     */
    fun appearanceStyleCachePath(styleName: String): String = "$APPEARANCE_STYLE_CACHE_DIRECTORY/$styleName$APPEARANCE_STYLE_CACHE_SUFFIX"
}
