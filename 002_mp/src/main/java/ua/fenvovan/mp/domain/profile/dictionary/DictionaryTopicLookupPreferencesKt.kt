/*
 * Writes topic-lookup preferences back into ProfilePrefs and keeps the search history list. The
 * save function mirrors from(): it routes showingModuleDescriptions into bible.comparison and
 * stores the rest with history capped and blank module names turned into null. New queries go to
 * the front of the history.
 */
@file:JvmName("DictionaryTopicLookupPreferencesKt")

package ua.fenvovan.mp.domain.profile.dictionary

import ua.fenvovan.mp.domain.profile.ProfilePrefs

const val DICTIONARY_TOPIC_LOOKUP_HISTORY_MAX = 30

fun ProfilePrefs.withDictionaryTopicLookupPreferences(
    preferences: DictionaryTopicLookupPreferences,
): ProfilePrefs {
    return copy(
        bible = bible.copy(
            comparison = bible.comparison.copy(
                showingModuleDescriptions = preferences.showingModuleDescriptions,
            ),
        ),
        dictionary = dictionary.copy(
            topicLookup = preferences.copy(
                searchHistory = preferences.searchHistory.take(DICTIONARY_TOPIC_LOOKUP_HISTORY_MAX),
                moduleAbbreviation = preferences.moduleAbbreviation?.takeIf(String::isNotBlank),
                moduleSetName = preferences.moduleSetName?.takeIf(String::isNotBlank),
            ),
        ),
    )
}

/**
 * For example, history ["Grace", "law"] with query " grace " gives ["grace", "law"]; the
 * case-insensitive duplicate is dropped and the newest spelling kept.
 */
fun appendDictionaryTopicLookupHistory(history: List<String>, query: String): List<String> {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return history
    return (listOf(trimmed) + history.filterNot { it.equals(trimmed, ignoreCase = true) })
        .take(DICTIONARY_TOPIC_LOOKUP_HISTORY_MAX)
}
