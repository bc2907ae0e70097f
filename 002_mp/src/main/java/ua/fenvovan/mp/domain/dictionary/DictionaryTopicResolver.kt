package ua.fenvovan.mp.domain.dictionary

object DictionaryTopicResolver {

    /**
     * Returns the first hit in search order, or null.
     */
    suspend fun resolveExactTopic(
        topic: String,
        context: DictionaryTopicResolveContext,
        candidates: List<InstalledDictionaryModule>,
        loadEntry: suspend (String, String) -> DictionaryEntry?,
    ): DictionaryTopicHit? = listExactTopicHits(
        topic = topic,
        context = context,
        candidates = candidates,
        loadEntry = loadEntry,
        maxHits = 1,
    ).firstOrNull()

    suspend fun listExactTopicHits(
        topic: String,
        context: DictionaryTopicResolveContext,
        candidates: List<InstalledDictionaryModule>,
        loadEntry: suspend (String, String) -> DictionaryEntry?,
        maxHits: Int = Int.MAX_VALUE,
    ): List<DictionaryTopicHit> {
        val t = topic.trim()
        // A blank topic or a non-positive maxHits returns before any loadEntry call.
        if (t.isEmpty() || maxHits <= 0) return emptyList()
        val withTable = candidates.filter { it.tables.dictionary }
        if (withTable.isEmpty()) return emptyList()
        val langCandidates = dictionaryHyperlinkLanguageCandidates(
            bibleLanguages = context.bibleLanguages,
            bibleHyperlinkLanguages = context.bibleHyperlinkLanguages,
            sourceLanguage = context.sourceLanguage,
            sourceHyperlinkLanguages = context.sourceHyperlinkLanguages,
            entry = t,
        )
        // Strong-number-like topics are looked up in lexicons first, others in dictionaries first.
        val kindOrder =
            if (isStrongShapedDictionaryTopic(t)) {
                listOf(DictionaryWindowKind.LEXICON, DictionaryWindowKind.DICTIONARY)
            } else {
                listOf(DictionaryWindowKind.DICTIONARY, DictionaryWindowKind.LEXICON)
            }
        val results = mutableListOf<DictionaryTopicHit>()
        for (kind in kindOrder) {
            val ofKind = withTable.filter { kind.accepts(it.type) }
            if (ofKind.isEmpty()) continue
            val preferred = context.preferredModuleByKind[kind]?.trim().orEmpty()
            val ordered: List<InstalledDictionaryModule> =
                if (!context.allowOtherModules) {
                    if (preferred.isEmpty()) {
                        emptyList()
                    } else {
                        ofKind.filter { it.abbreviation.equals(preferred, ignoreCase = true) }
                    }
                } else {
                    buildList {
                        if (preferred.isNotEmpty()) {
                            ofKind.find { it.abbreviation.equals(preferred, ignoreCase = true) }?.let(::add)
                        }
                        // The preferred module is filtered out here so it is queried only once,
                        // ahead of the language order; a preferred name matching no module of this
                        // kind adds nothing.
                        orderDictionaryModulesByLanguage(ofKind, langCandidates)
                            .filterNot { preferred.isNotEmpty() && it.abbreviation.equals(preferred, ignoreCase = true) }
                            .forEach(::add)
                    }
                }
            for (mod in ordered) {
                val hit =
                    loadEntry(
                        mod.abbreviation,
                        topicForExactDictionaryLoad(t),
                    ) != null
                if (hit) {
                    results +=
                        DictionaryTopicHit(
                            moduleAbbreviation = mod.abbreviation,
                            resolvedTopic = t,
                            windowKind = kind,
                        )
                    // Returning here skips any further loadEntry calls; resolveExactTopic relies
                    // on this by passing maxHits = 1.
                    if (results.size >= maxHits) return results
                }
            }
        }
        return results
    }

    fun heuristicWindowKind(topic: String): DictionaryWindowKind =
        if (isStrongShapedDictionaryTopic(topic)) DictionaryWindowKind.LEXICON else DictionaryWindowKind.DICTIONARY
}
