/*
 * Holds a topic with its NF2 form, stored hash and owning dictionary id.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

data class LookupTopicRow(
    val topic: String,
    val topicNf2: String,
    val topicHash: Int,
    val dictionaryId: Int,
)
