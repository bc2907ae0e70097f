/*
 * Groups one topic with the abbreviations of the modules that hold it.
 */
package ua.fenvovan.mp.domain.dictionary

data class DictionaryTopicCandidateGroup(
    val topic: String,
    val moduleAbbreviations: List<String>,
) {
    val isSingleModule: Boolean
        get() = moduleAbbreviations.size == 1

    val displayTopic: String
        get() = dictionaryTopicWithoutStrongMorphology(topic)
}
