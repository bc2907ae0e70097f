/*
 * Pairs one topic with the modules where it was found.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

data class DictionaryTopicLookupGroup(
    val topic: String,
    val modules: List<DictionaryTopicLookupModuleRef>,
) {
    /**
     * Throws if modules is empty; grouped results always have one.
     */
    val firstModuleAbbreviation: String
        get() = modules.first().moduleAbbreviation
}
