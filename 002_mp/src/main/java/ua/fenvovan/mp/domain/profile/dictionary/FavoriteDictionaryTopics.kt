/*
 * Reads and toggles favorite dictionary topics in ProfilePrefs, grouped by module abbreviation.
 * Both functions trim their inputs and ignore blank ones. Toggling returns a new ProfilePrefs copy
 * and leaves the receiver unchanged.
 */
package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.profile.ProfilePrefs

/** Favorite dictionary topics are scoped to each dictionary module abbreviation. */
fun ProfilePrefs.isFavoriteDictionaryTopic(moduleAbbreviation: String, topic: String): Boolean {
    val module = moduleAbbreviation.trim()
    val key = topic.trim()
    if (module.isEmpty() || key.isEmpty()) return false
    // A module with no entry gives null here, and the == true comparison turns that into false.
    return dictionary.favoriteTopicsByModule[module]?.any { it == key } == true
}

fun ProfilePrefs.withFavoriteDictionaryTopicToggled(
    moduleAbbreviation: String,
    topic: String,
): ProfilePrefs {
    val module = moduleAbbreviation.trim()
    val key = topic.trim()
    if (module.isEmpty() || key.isEmpty()) return this
    val current = dictionary.favoriteTopicsByModule[module].orEmpty()
    val nextTopics =
        if (current.any { it == key }) {
            // filterNot drops every copy of the topic, so duplicate entries are removed in one
            // toggle.
            current.filterNot { it == key }
        } else {
            current + key
        }
    val nextMap =
        if (nextTopics.isEmpty()) {
            dictionary.favoriteTopicsByModule - module
        } else {
            dictionary.favoriteTopicsByModule + (module to nextTopics)
        }
    return copy(dictionary = dictionary.copy(favoriteTopicsByModule = nextMap))
}
