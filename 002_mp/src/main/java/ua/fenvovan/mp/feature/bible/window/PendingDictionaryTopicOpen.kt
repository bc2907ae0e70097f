/*
 * Holds a dictionary topic and its optional context as an immutable value whose equality compares
 * every property.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation

/**
 * Only topic is required; the other properties default to null, empty strings or false.
 */
data class PendingDictionaryTopicOpen(
    val topic: String,
    val moduleAbbreviation: String? = null,
    val wordKey: BibleWordKey? = null,
    val scrollWordLocation: BibleScrollWordLocation? = null,
    val wordTopic: String = "",
    val strongTopic: String = "",
    val morphologyOnly: Boolean = false,
)
