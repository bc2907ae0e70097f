/*
 * Carries a pending change to the word topic alone.
 */
package ua.fenvovan.mp.feature.bible.window

/**
 * Only wordTopic is required; the other fields default to empty or false.
 */
data class PendingDictionaryWordTopicPatch(
    val wordTopic: String,
    val wordTargetModuleAbbreviation: String = "",
    val wordCatalogSearchMiss: Boolean = false,
    val revealDictionaryFace: Boolean = false,
)
