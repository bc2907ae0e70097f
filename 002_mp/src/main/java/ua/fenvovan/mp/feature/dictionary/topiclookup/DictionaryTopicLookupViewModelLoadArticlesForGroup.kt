/*
 * For each missing module abbreviation, fetches that module's dictionary entry for the group's
 * topic and reduces its definition to plain text. The text is stored in the state's article cache,
 * and the key's loading marker is cleared.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.commentary.CommentaryHtmlSearchMatcher

/** Loads plain-text definitions into the article cache without mutating topic / expansion state. */
internal suspend fun DictionaryTopicLookupViewModel.loadArticlesForGroupEntries(
    missing: List<String>,
    group: DictionaryTopicLookupGroup,
) {
    for (abbr in missing) {
        val key = articleCacheKey(stateFlow.value, abbr, group.topic)
        // A blank definition and any failure other than cancellation both cache an empty string,
        // so the key still leaves the loading set.
        val plain = runCatching {
            dictionaryRepository.loadEntry(abbr, group.topic)
                ?.definition
                .orEmpty()
                .takeIf { it.isNotBlank() }
                ?.let { CommentaryHtmlSearchMatcher.articlePlainText(it) }
                .orEmpty()
        }.getOrElse { if (it is CancellationException) throw it else "" }
        stateFlow.update { s ->
            s.copy(
                articleCache = s.articleCache + (key to plain),
                articleLoadingKeys = s.articleLoadingKeys - key,
            )
        }
    }
}
