/*
 * Page of topic lookup hits with the next row offset and an exhaustion flag.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

data class DictionaryTopicLookupBatch(
    val hits: List<DictionaryTopicLookupHit>,
    val nextRowOffset: Int,
    val exhausted: Boolean,
)
