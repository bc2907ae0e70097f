/*
 * Loads the plain text of each missing dictionary article for the group's topic, one at a time.
 * Each result goes into the view model's article cache, and its key leaves the loading set in the
 * same state update.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.domain.commentary.CommentaryHtmlSearchMatcher

internal suspend fun loadMissingArticles(
    missing: List<String>,
    model: DictionaryTopicLookupViewModel,
    group: DictionaryTopicLookupGroup,
) {
    for (abbreviation in missing) {
        val key = articleCacheKey(model.stateFlow.value, abbreviation, group.topic)
        // A failed load, a missing entry or a blank definition all cache an empty string, so the
        // key still leaves the loading set.
        val plain =
            runCatching {
                model.dictionaryRepository.loadEntry(abbreviation, group.topic)?.definition.orEmpty()
                    .takeIf(String::isNotBlank)?.let(CommentaryHtmlSearchMatcher::articlePlainText).orEmpty()
            }.getOrElse { "" }
        model.stateFlow.update {
            it.copy(
                articleCache = it.articleCache + (key to plain),
                articleLoadingKeys = it.articleLoadingKeys - key,
            )
        }
    }
}
