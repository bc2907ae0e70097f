/*
 * Computes integer lookup hashes for a dictionary topic or a word's standard form, using the
 * dictionary's matching type to choose which string (raw, nf1 or nf2) is hashed with
 * javaStringHashCode. The first method returns one hash. The other two return a pair of topic hash
 * and NF2 hash, where 0 marks an unused slot. The word variant differs from the row variant only
 * for NORMALIZED_FORM_2, where it also fills the topic hash from nf1 when dictionaryRows is 0.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

import ua.fenvovan.mp.domain.dictionary.DictionaryStandardFormMatchingType

object LookupHashComputer {

    fun topicHashForDictionaryTopic(
        topic: String,
        nf1: String,
        nf2: String,
        matchingType: DictionaryStandardFormMatchingType,
    ): Int {
        // Single-hash form: exactly one string is hashed per matching type, with no zeroing of
        // duplicates.
        return when (matchingType) {
            DictionaryStandardFormMatchingType.NORMALIZED_FORM_1 -> nf1.javaStringHashCode()
            DictionaryStandardFormMatchingType.NORMALIZED_FORM_2 -> nf2.javaStringHashCode()
            DictionaryStandardFormMatchingType.EXACT -> topic.javaStringHashCode()
        }
    }

    fun topicHashesForDictionaryTopicRow(
        topic: String,
        nf1: String,
        nf2: String,
        matchingType: DictionaryStandardFormMatchingType,
    ): Pair<Int, Int> {
        val topicHash: Int
        val topicNf2Hash: Int

        when (matchingType) {
            DictionaryStandardFormMatchingType.NORMALIZED_FORM_1 -> {
                topicHash = nf1.javaStringHashCode()
                // An NF2 hash equal to the topic hash is replaced by 0, so this branch never
                // returns the same non-zero value twice; if nf1 and nf2 are the same string, the
                // pair is (hash, 0).
                topicNf2Hash = nf2.javaStringHashCode()
                    .let { if (it == topicHash) 0 else it }
            }
            DictionaryStandardFormMatchingType.NORMALIZED_FORM_2 -> {
                // NF2 rows store no topic hash; only the nf2 slot is filled.
                topicHash = 0
                topicNf2Hash = nf2.javaStringHashCode()
            }
            DictionaryStandardFormMatchingType.EXACT -> {
                topicHash = topic.javaStringHashCode()
                // Exact matching uses only the raw topic hash, so the NF2 slot is left at 0.
                topicNf2Hash = 0
            }
        }

        return topicHash to topicNf2Hash
    }

    fun topicHashesForWordsStandardForm(
        standardForm: String,
        nf1: String,
        nf2: String,
        matchingType: DictionaryStandardFormMatchingType,
        dictionaryRows: Int,
    ): Pair<Int, Int> {
        val topicHash: Int
        val topicNf2Hash: Int

        when (matchingType) {
            DictionaryStandardFormMatchingType.NORMALIZED_FORM_1 -> {
                topicHash = nf1.javaStringHashCode()
                topicNf2Hash = nf2.javaStringHashCode()
                    .let { if (it == topicHash) 0 else it }
            }
            DictionaryStandardFormMatchingType.NORMALIZED_FORM_2 -> {
                // With dictionaryRows at 0, nf1 also fills the topic hash; otherwise the slot is
                // 0, as for rows. The following zeroing then clears nf2 if it hashes the same.
                topicHash = if (dictionaryRows == 0) nf1.javaStringHashCode() else 0
                topicNf2Hash = nf2.javaStringHashCode()
                    .let { if (it == topicHash) 0 else it }
            }
            DictionaryStandardFormMatchingType.EXACT -> {
                topicHash = standardForm.javaStringHashCode()
                topicNf2Hash = 0
            }
        }

        return topicHash to topicNf2Hash
    }

}
