package ua.fenvovan.mp.domain.dictionary

/**
 * Read access to installed dictionary modules: module info, tables, articles by topic, search
 * and the Strong's number side tables.
 */
interface DictionaryRepository {
    suspend fun exists(abbreviation: String): Boolean

    /**
     * True when the module is installed and would be listed in the picker of [windowKind]: it has
     * a dictionary table and its type routes to that window kind.
     */
    suspend fun moduleExists(abbreviation: String, windowKind: DictionaryWindowKind): Boolean {
        if (!exists(abbreviation) || !hasDictionaryTable(abbreviation)) return false
        val type = readModuleInfo(abbreviation)?.type ?: return false
        return windowKind.accepts(type)
    }

    suspend fun readModuleInfo(abbreviation: String): DictionaryModuleInfo?

    suspend fun hasDictionaryTable(abbreviation: String): Boolean

    suspend fun hasWordsTable(abbreviation: String): Boolean

    suspend fun readModuleTables(abbreviation: String): DictionaryModuleTables

    suspend fun loadEntry(moduleAbbreviation: String, topic: String): DictionaryEntry?

    /** Entries keyed by the topic text the caller passed; missing topics are left out. */
    suspend fun loadEntries(
        abbreviation: String,
        topics: Collection<String>,
    ): Map<String, DictionaryEntry>

    suspend fun listTopics(abbreviation: String): List<String>

    /** Content fragments by id, for the ids the module holds. */
    suspend fun loadContentFragments(
        abbreviation: String,
        fragmentIds: Set<String>,
    ): Map<String, String>

    suspend fun loadStrongNumberReplacements(abbreviation: String): List<DictionaryStrongNumberReplacement>

    suspend fun hasStrongNumberReplacements(abbreviation: String): Boolean

    /**
     * One batch of hits from [rowOffset], at most [maxHits]; pass the batch's next offset back to
     * continue.
     */
    suspend fun searchEntries(
        moduleAbbreviation: String,
        queryFragments: List<String>,
        topicsOnly: Boolean,
        fromBeginning: Boolean,
        includeArticles: Boolean,
        ignoreAccentsAndDiacritics: Boolean,
        rowOffset: Int,
        maxHits: Int,
    ): DictionaryEntrySearchBatch

    suspend fun loadCognateStrongNumbers(
        abbreviation: String,
        strongNumber: String,
    ): List<String>

    suspend fun loadSynonymousStrongNumbers(
        abbreviation: String,
        strongNumber: String,
    ): List<String>

    suspend fun loadMorphologyModuleData(abbreviation: String): MorphologyModuleData
}
