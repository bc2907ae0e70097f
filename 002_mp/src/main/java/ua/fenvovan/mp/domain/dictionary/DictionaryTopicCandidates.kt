/*
 * Merges topic hits from several modules into groups keyed by
 * dictionaryTopicWithoutStrongMorphology, and offers helpers that flatten, classify and filter
 * hits. groupHits trims each hit, drops blank ones, keeps one display topic per key and collects
 * that key's modules, then sorts modules and groups case-insensitively. hitsFromGroups turns
 * groups back into one hit per module, and uniqueHitOrNull and isMultiHit tell whether a grouping
 * names exactly one module.
 */
package ua.fenvovan.mp.domain.dictionary

object DictionaryTopicCandidates {
    fun groupHits(hits: List<DictionaryTopicCandidateHit>): List<DictionaryTopicCandidateGroup> {
        if (hits.isEmpty()) return emptyList()
        val topicByKey = linkedMapOf<String, String>()
        val modulesByKey = linkedMapOf<String, LinkedHashSet<String>>()
        hits.forEach { hit ->
            val topic = hit.topic.trim()
            val moduleAbbreviation = hit.moduleAbbreviation.trim()
            if (topic.isNotEmpty() && moduleAbbreviation.isNotEmpty()) {
                val key = dictionaryTopicWithoutStrongMorphology(topic)
                // Once a topic unlike its key is stored, later ones never replace it, so the first
                // such variant wins.
                val currentTopic = topicByKey[key]
                // A topic that differs from its stripped key replaces a stored bare key.
                if (currentTopic == null || (currentTopic == key && topic != key)) {
                    topicByKey[key] = topic
                }
                // The set drops only exact duplicates, so ABC and abc both stay.
                modulesByKey.getOrPut(key) { linkedSetOf() }.add(moduleAbbreviation)
            }
        }
        // getValue cannot miss, because each key in modulesByKey got a topic in the same pass.
        return modulesByKey.map { (key, modules) ->
            DictionaryTopicCandidateGroup(
                topic = topicByKey.getValue(key),
                moduleAbbreviations = modules.sortedWith(String.CASE_INSENSITIVE_ORDER),
            )
        }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayTopic })
    }

    fun hitsFromGroups(groups: List<DictionaryTopicCandidateGroup>): List<DictionaryTopicCandidateHit> =
        groups.flatMap { group ->
            group.moduleAbbreviations.map { module ->
                DictionaryTopicCandidateHit(group.topic, module)
            }
        }

    fun uniqueHitOrNull(groups: List<DictionaryTopicCandidateGroup>): DictionaryTopicCandidateHit? =
        groups.singleOrNull()
            ?.takeIf { it.isSingleModule }
            ?.let { group -> DictionaryTopicCandidateHit(group.topic, group.moduleAbbreviations.first()) }

    /**
     * False for an empty list, true for several groups or one group that is not single-module.
     */
    fun isMultiHit(groups: List<DictionaryTopicCandidateGroup>): Boolean =
        uniqueHitOrNull(groups) == null && groups.isNotEmpty()

    fun preferredModuleHitsOrAll(
        hits: List<DictionaryTopicCandidateHit>,
        preferredModuleAbbreviation: String?,
    ): List<DictionaryTopicCandidateHit> {
        val preferredModule = preferredModuleAbbreviation?.trim().orEmpty()
        if (preferredModule.isEmpty() || hits.isEmpty()) {
            return hits
        }
        val preferredHits = hits.filter { hit ->
            hit.moduleAbbreviation.equals(preferredModule, ignoreCase = true)
        }
        // With no case-insensitive match, every hit is returned.
        return preferredHits.ifEmpty { hits }
    }
}
