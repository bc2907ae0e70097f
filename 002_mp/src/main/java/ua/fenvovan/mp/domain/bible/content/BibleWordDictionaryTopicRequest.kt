package ua.fenvovan.mp.domain.bible.content

import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind

/**
 * Запит на відкриття словникових topic-ів для слова Біблії: основний topic, необов'язковий
 * `alternateTopic` і бажаний `preferredWindowKind`, а також пара word-/strong-topic-ів.
 */
data class BibleWordDictionaryTopicRequest(
    val primaryTopic: String,
    val alternateTopic: String? = null,
    val preferredWindowKind: DictionaryWindowKind? = null,
    val wordTopic: String = "",
    val strongTopic: String = "",
) {
    /** Bridge до [DictionaryTopicPair] з word- і strong-topic-ів. */
    val topicPair: DictionaryTopicPair get() = DictionaryTopicPair(wordTopic, strongTopic)
}
