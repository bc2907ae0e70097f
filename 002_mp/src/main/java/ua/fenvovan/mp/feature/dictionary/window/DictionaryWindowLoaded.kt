/*
 * Immutable result of a dictionary lookup: the entry's HTML, whether the module and topic were
 * found, and any default topic shown instead.
 */
package ua.fenvovan.mp.feature.dictionary.window

data class DictionaryWindowLoaded(
    val moduleAbbreviation: String,
    val topic: String,
    val documentHtml: String,
    val htmlStyle: String = "",
    val moduleAvailable: Boolean,
    val topicFound: Boolean,
    val defaultTopic: String = "",
    val showingDefaultTopic: Boolean = false,
)
