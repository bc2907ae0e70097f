/*
 * Carries a dictionary topic request for a Bible word; only the module abbreviation and topic must
 * be given, and the other fields have defaults.
 */
package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollWordLocation

/**
 * As a data class, two activations are equal only when all seven properties match, including the
 * defaulted ones.
 */
data class BibleWordDictionaryTopicActivation(
    val moduleAbbreviation: String?,
    val topic: String,
    val wordKey: BibleWordKey? = null,
    val scrollWordLocation: BibleScrollWordLocation? = null,
    val wordTopic: String = "",
    val strongTopic: String = "",
    val morphologyOnly: Boolean = false,
)
