/*
 * Bundles a module's morphology entries, its topic names keyed by code, and its topic reference
 * templates keyed by language, which MorphologyProcessor reads when it builds meanings.
 */
package ua.fenvovan.mp.domain.dictionary

data class MorphologyModuleData(
    val indications: List<MorphologyIndication> = emptyList(),
    val topicsByIndication: Map<String, String> = emptyMap(),
    val topicReferencesByLanguage: Map<String, String> = emptyMap()
) {
    val hasIndications: Boolean get() = indications.isNotEmpty()

    companion object {
        val EMPTY = MorphologyModuleData()
        const val INFO_MORPHOLOGY_TOPIC_REFERENCE = "morphology_topic_reference"

        // Picks topic reference templates out of info key/value pairs: the plain key becomes the
        // default under the empty language, and a suffixed key such as
        // morphology_topic_reference_uk is stored under uk; blank values and all other keys are
        // dropped.
        fun topicReferencesFromInfoValues(values: Map<String, String>): Map<String, String> {
            val result = linkedMapOf<String, String>()
            values.forEach { (key, value) ->
                val templateValue = value.trim()
                if (templateValue.isEmpty()) {
                    return@forEach
                }
                when {
                    key == INFO_MORPHOLOGY_TOPIC_REFERENCE -> {
                        result[""] = templateValue
                    }
                    key.startsWith("${INFO_MORPHOLOGY_TOPIC_REFERENCE}_") -> {
                        result[key.removePrefix("${INFO_MORPHOLOGY_TOPIC_REFERENCE}_")] = templateValue
                    }
                }
            }
            return result
        }
    }
}
