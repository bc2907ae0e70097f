package ua.fenvovan.mp.data.dictionary.lookup

import kotlin.text.Regex
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository

/**
 * Separate database providers and file systems are injected for module data and for the cache. The
 * logger defaults to null, so logging is optional.
 */
class DictionaryLookupIndexBuilder(
    private val moduleDatabaseProvider: SqliteDatabaseProvider,
    private val cacheDatabaseProvider: SqliteDatabaseProvider,
    private val dictionaryRepository: DictionaryRepository,
    private val moduleCatalogRepository: ModuleCatalogRepository,
    private val moduleFileSystem: FileSystem,
    private val cacheFileSystem: FileSystem,
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger? = null
) {
    companion object {
        const val STRUCTURE_VERSION = "21"

        const val INFO_NAME_VERSION = "version"

        private const val LOG_PREFIX = "Dictionaries lookup:"
        private const val LOG_PREFIX_INDEXING = "Dictionaries lookup indexing:"

        private const val ORIGINAL_LANGUAGE = "Original"

        /**
         * Tolerance of 2,000 ms (two seconds) for comparing file timestamps.
         */
        private const val ACCEPTABLE_FILE_TIMESTAMP_DIFF_MS = 2_000L

        /**
         * The pipe is escaped because a bare "|" is regex alternation of two empty patterns, which
         * matches at every position and would split between every character.
         */
        private val VARIATION_SEPARATOR = Regex("\\|")

        private const val INSERT_BATCH_SIZE = 1_000

        // Alias under which the dictionary module database is attached
        private const val MODULE_ATTACH_ALIAS = "d"

        private const val TABLE_DICTIONARY = "dictionary"
        private const val TABLE_WORDS = "words"
        private const val TABLE_WORDS_PROCESSING = "words_processing"
        private const val TABLE_LOOKUP_WORDS = "lookup_words"
        private const val TABLE_LOOKUP_TOPICS = "lookup_topics"
        const val TABLE_LOOKUP_TOPIC_SUFFIXES = "lookup_topic_suffixes"
    }

}
