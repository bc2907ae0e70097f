/*
 * Collapses a flat list of lookup hits into one group per topic, in the order each topic first
 * appears.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

fun groupDictionaryTopicLookupHits(hits: List<DictionaryTopicLookupHit>): List<DictionaryTopicLookupGroup> {
    // A linked map keeps topics in insertion order, so groups follow hit order.
    val groupsByTopic = linkedMapOf<String, MutableList<DictionaryTopicLookupModuleRef>>()
    for (hit in hits) {
        val modules = groupsByTopic.getOrPut(hit.topic) { mutableListOf() }
        // Only the first hit per module counts within a topic: hits (A,t), (B,t), (A,t) give t →
        // [A, B].
        if (modules.none { it.moduleAbbreviation == hit.moduleAbbreviation }) {
            modules.add(
                DictionaryTopicLookupModuleRef(
                    moduleAbbreviation = hit.moduleAbbreviation,
                    moduleDescription = hit.moduleDescription,
                    windowKind = hit.windowKind,
                ),
            )
        }
    }
    // Empty input gives an empty list, and every group holds at least one module.
    return groupsByTopic.map { (topic, modules) ->
        DictionaryTopicLookupGroup(
            topic = topic,
            modules = modules,
        )
    }
}
