/*
 * Turns a morphology code into a meaning string and an HTML snippet using one module's data. The
 * whole code is looked up first; failing that, the code is split at each '-' and the meanings of
 * the parts are joined with commas. If the module has a reference template for the language and a
 * topic for some leading run of parts, the filled template is appended to the meaning. The
 * companion helpers for splitting and formatting are also used by MorphologyMeaningResolver.
 */
package ua.fenvovan.mp.domain.dictionary

class MorphologyProcessor(private val data: MorphologyModuleData) {
    fun getMeaning(morphologyIndication: String, languageCode: String?): MorphologyFindResult {
        val morphology = morphologyIndication.trim()
        if (morphology.isEmpty()) {
            return MorphologyFindResult(false, "")
        }

        val parts = splitIndicationParts(morphology)
        val meaning = findMeaning(morphology, parts, languageCode)
        return MorphologyFindResult(
            found = meaning != null,
            html = formatIndicationAndMeaning(morphology, meaning),
            meaning = meaning.orEmpty()
        )
    }

    private fun findMeaning(morphologyIndication: String, parts: List<String>, languageCode: String?): String? {
        if (!data.hasIndications) {
            return null
        }

        var meaning = findPartMeaning(morphologyIndication, null, languageCode)
        if (meaning.isNullOrEmpty()) {
            // For example, V-PAI-3S is tried whole, then as V, -PAI and -3S; only the second part
            // is matched against an entry targeting the first part, since index 1 gets parts[0] as
            // applicableTo.
            for ((partIndex, part) in parts.withIndex()) {
                val tempMeaning = findPartMeaning(
                    part,
                    if (partIndex == 1) parts[0] else null,
                    languageCode
                )
                if (!tempMeaning.isNullOrEmpty()) {
                    meaning = if (meaning.isNullOrEmpty()) tempMeaning else "$meaning, $tempMeaning"
                }
            }
        }

        if (meaning.isNullOrEmpty()) {
            return null
        }

        val morphologyTopicReference = topicReferenceForLanguage(languageCode)
        if (morphologyTopicReference.isNullOrEmpty()) {
            return meaning
        }

        var morphologyIndicationTopic: String? = null
        var partToSearch = ""
        // Grows a prefix part by part, V then V-PAI then V-PAI-3S, and stops at the first one with
        // a non-empty topic.
        for (part in parts) {
            partToSearch += part
            morphologyIndicationTopic = data.topicsByIndication[partToSearch]
            if (!morphologyIndicationTopic.isNullOrEmpty()) {
                break
            }
        }

        if (morphologyIndicationTopic.isNullOrEmpty()) {
            return meaning
        }

        val reference = formatTopicReference(morphologyTopicReference, morphologyIndicationTopic)
        if (reference.isEmpty()) {
            return meaning
        }

        // Avoid a doubled character where the meaning ends with the reference's first character
        val meaningToReturn = if (reference.first() == meaning.last()) {
            meaning.dropLast(1)
        } else {
            meaning
        }
        return meaningToReturn + reference
    }

    private fun findPartMeaning(
        morphologyIndicationPart: String,
        applicableTo: String?,
        languageCode: String?
    ): String? {
        var meaning: String? = null
        var meaningApplicableToMatched: String? = null
        // Keeps an entry when either side's language is empty or both match. An entry whose
        // applicableTo equals the requested one wins at once; otherwise the last matching entry
        // with no applicableTo is used. With applicableTo null, the first entry with a null
        // applicableTo therefore wins.
        for (morphologyIndicationStructure in data.indications) {
            if ((morphologyIndicationStructure.languageCode.isNullOrEmpty()
                    || languageCode.isNullOrEmpty()
                    || morphologyIndicationStructure.languageCode == languageCode)
            ) {
                if (morphologyIndicationStructure.indication == morphologyIndicationPart
                    && morphologyIndicationStructure.applicableTo == applicableTo
                ) {
                    meaningApplicableToMatched = morphologyIndicationStructure.meaning
                    break
                }
                if (morphologyIndicationStructure.indication == morphologyIndicationPart) {
                    if (morphologyIndicationStructure.applicableTo.isNullOrEmpty()) {
                        meaning = morphologyIndicationStructure.meaning
                    }
                }
            }
        }
        // An exact match whose meaning is empty falls back to the general meaning.
        if (!meaningApplicableToMatched.isNullOrEmpty()) {
            return meaningApplicableToMatched
        }
        return meaning
    }

    /**
     * Prefers the template for the requested language and falls back to the default stored under
     * the empty key.
     */
    private fun topicReferenceForLanguage(languageCode: String?): String? {
        val defaultTemplate = data.topicReferencesByLanguage[""]
        if (languageCode.isNullOrEmpty()) {
            return defaultTemplate
        }
        return data.topicReferencesByLanguage[languageCode] ?: defaultTemplate
    }

    companion object {
        // Splits at each '-', keeping the '-' at the start of the following part
        fun splitIndicationParts(morphologyIndication: String): List<String> {
            val parts = mutableListOf<String>()
            var part = ""
            for (char in morphologyIndication) {
                if (char == '-') {
                    // A leading '-' adds an empty first part, so -X gives an empty part followed
                    // by -X.
                    parts.add(part)
                    part = char.toString()
                } else {
                    part += char
                }
            }
            if (part.isNotEmpty()) {
                parts.add(part)
            }
            return parts
        }

        /**
         * A null meaning leaves just the bold code, which is the form used for results that were
         * not found.
         */
        fun formatIndicationAndMeaning(indication: String, meaning: String?): String {
            val meaningPart = if (meaning != null) ": $meaning" else ""
            return "<small><b>$indication</b>$meaningPart</small>"
        }

        /**
         * Replaces every %s with the topic; for example, ' (see %s)' with Verbs gives ' (see
         * Verbs)'. A template with no placeholder is returned as is.
         */
        fun formatTopicReference(template: String, topic: String): String {
            if (!template.contains("%s")) {
                return template
            }

            var result = template
            while (result.contains("%s")) {
                result = result.replaceFirst("%s", topic)
            }
            return result
        }
    }
}
