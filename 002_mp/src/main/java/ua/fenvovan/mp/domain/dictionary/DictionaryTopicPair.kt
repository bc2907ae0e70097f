/*
 * Holds a word topic and a Strong topic side by side, each with its own module abbreviation, and
 * picks between them with a strongFace flag. Display helpers turn the active or both topics into
 * labels, with a dash placeholder standing in for blanks. The companion builders trim every input
 * and use isStrongShapedDictionaryTopic to decide which slot a single topic belongs in. The
 * with/copy helpers return new instances, so a pair is never changed in place.
 */
package ua.fenvovan.mp.domain.dictionary

/**
 * Paired word and Strong dictionary topics, each with the abbreviation of the module it belongs to.
 */
data class DictionaryTopicPair(
    val wordTopic: String = "",
    val strongTopic: String = "",
    val wordModuleAbbreviation: String = "",
    val strongModuleAbbreviation: String = "",
) {
    /**
     * A whitespace-only topic counts as absent, both here and in hasStrong.
     */
    val hasWord: Boolean get() = wordTopic.isNotBlank()
    val hasStrong: Boolean get() = strongTopic.isNotBlank()
    val hasAny: Boolean get() = hasWord || hasStrong

    /**
     * Uses the raw topic, without the '|' cut that displayTopic applies, and falls back to the
     * placeholder only when blank.
     */
    fun chromeLabel(strongFace: Boolean): String =
        (if (strongFace) strongTopic else wordTopic).ifBlank { CHROME_PLACEHOLDER }

    /**
     * Both faces go through displayTopic, so strongFace=true with strongTopic "G25|x" and a blank
     * wordTopic gives "G25 / —".
     */
    fun historyPopupLabel(strongFace: Boolean): String {
        val primary = displayTopic(topicFor(strongFace = strongFace))
        val secondaryRaw = topicFor(strongFace = !strongFace)
        return "$primary / ${displayTopic(secondaryRaw)}"
    }

    fun topicFor(strongFace: Boolean): String =
        if (strongFace) strongTopic else wordTopic

    /** Module abbreviation stored for the given face. */
    fun moduleAbbreviationFor(strongFace: Boolean): String =
        if (strongFace) strongModuleAbbreviation else wordModuleAbbreviation

    /** Store the module shown in chrome for that face (clears when blank). */
    fun withModuleAbbreviation(strongFace: Boolean, moduleAbbreviation: String): DictionaryTopicPair {
        // A blank argument trims to an empty string, which clears that face's module.
        val normalized = moduleAbbreviation.trim()
        return if (strongFace) {
            copy(strongModuleAbbreviation = normalized)
        } else {
            copy(wordModuleAbbreviation = normalized)
        }
    }

    companion object {
        const val CHROME_PLACEHOLDER = "—"

        /** Shows the part before the first '|', falling back to the whole trimmed topic. */
        fun displayTopic(topic: String): String {
            val trimmed = topic.trim()
            if (trimmed.isEmpty()) return CHROME_PLACEHOLDER
            // "love|agape" gives "love", while "|abc" cuts to empty and falls back to "|abc".
            return trimmed.substringBefore('|').trim().ifEmpty { trimmed }
        }

        fun fromSingleTopic(topic: String, moduleAbbreviation: String = ""): DictionaryTopicPair {
            val normalized = topic.trim()
            val module = moduleAbbreviation.trim()
            // A blank topic yields an all-empty pair and drops the module as well.
            if (normalized.isEmpty()) return DictionaryTopicPair()
            return if (isStrongShapedDictionaryTopic(normalized))
                DictionaryTopicPair(strongTopic = normalized, strongModuleAbbreviation = module)
            else
                DictionaryTopicPair(wordTopic = normalized, wordModuleAbbreviation = module)
        }

        /**
         * Builds a pair for an open/add request. A blank module slot is filled with [resolvedModuleAbbreviation]:
         * the Strong slot when [topic] is strong-shaped, otherwise the word slot.
         */
        fun forOpen(
            topic: String,
            wordTopic: String = "",
            strongTopic: String = "",
            wordModuleAbbreviation: String = "",
            strongModuleAbbreviation: String = "",
            resolvedModuleAbbreviation: String = "",
        ): DictionaryTopicPair {
            val w = wordTopic.trim()
            val strong = strongTopic.trim()
            val wordModule = wordModuleAbbreviation.trim()
            val strongModule = strongModuleAbbreviation.trim()
            val resolvedModule = resolvedModuleAbbreviation.trim()
            // With no explicit topics, the pair is built from topic alone.
            if (w.isEmpty() && strong.isEmpty()) {
                return fromSingleTopic(topic, resolvedModule)
            }
            val paired = DictionaryTopicPair(w, strong, wordModule, strongModule)
            // Without a resolved module, the explicit modules are kept exactly as given and topic
            // plays no part.
            if (resolvedModule.isEmpty()) return paired
            val topicFace = topic.trim()
            // A non-blank topic picks the slot by its shape; otherwise a strong-only pair fills
            // the Strong slot and any other pair fills the word slot. Only an empty slot takes
            // resolvedModule.
            return when {
                topicFace.isNotEmpty() && isStrongShapedDictionaryTopic(topicFace) ->
                    paired.copy(strongModuleAbbreviation = strongModule.ifBlank { resolvedModule })
                topicFace.isNotEmpty() ->
                    paired.copy(wordModuleAbbreviation = wordModule.ifBlank { resolvedModule })
                paired.hasStrong && !paired.hasWord ->
                    paired.copy(strongModuleAbbreviation = strongModule.ifBlank { resolvedModule })
                else ->
                    paired.copy(wordModuleAbbreviation = wordModule.ifBlank { resolvedModule })
            }
        }
    }
}
