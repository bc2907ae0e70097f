/*
 * Word-side topic values where only wordTopic is required; other fields default to empty or false.
 */
package ua.fenvovan.mp.feature.bible.window

internal data class BibleWordDictionaryWordTopicPatch(
    val wordTopic: String,
    val wordTargetModuleAbbreviation: String = "",
    val wordCatalogSearchMiss: Boolean = false,
    val revealDictionaryFace: Boolean = false,
)
