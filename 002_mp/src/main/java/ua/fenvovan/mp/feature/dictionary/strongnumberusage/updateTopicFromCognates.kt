/*
 * Replaces topicDelegate's topic with cognateProvider's result for it, so an edit made while the
 * provider suspends is overwritten.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import androidx.compose.runtime.MutableState

private suspend fun updateTopicFromCognates(
    topicDelegate: MutableState<String>,
    cognateProvider: suspend (String) -> String,
) {
    val topic = topicDelegate.value
    topicDelegate.value = cognateProvider(topic)
}
