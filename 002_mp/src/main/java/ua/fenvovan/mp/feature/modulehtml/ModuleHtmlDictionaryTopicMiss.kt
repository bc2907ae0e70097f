/*
 * Identifies a dictionary lookup miss by its word and language code.
 */
package ua.fenvovan.mp.feature.modulehtml

data class ModuleHtmlDictionaryTopicMiss(
    val word: String,
    val languageCode: String,
)
