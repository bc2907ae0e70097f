package ua.fenvovan.mp.domain.bible.content

import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair

/** Topic-и для word-link open request. */
data class BibleWordOpenWindowTopics(
    val wordTopic: String,
    val strongTopic: String,
) {
    /**
     * True when at least one topic is non-empty; an empty string counts as no topic.
     */
    val hasAny: Boolean get() = wordTopic.isNotEmpty() || strongTopic.isNotEmpty()

    /** Bridge to [DictionaryTopicPair] built from the word- and strong-topics. */
    val topicPair: DictionaryTopicPair get() = DictionaryTopicPair(wordTopic, strongTopic)
}
