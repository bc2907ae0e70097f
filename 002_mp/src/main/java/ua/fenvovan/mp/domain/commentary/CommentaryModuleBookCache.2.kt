package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.bible.versification.CurrentVersification

fun CommentaryRepository.bookCache(
    abbreviation: String,
    currentVersification: CurrentVersification,
): CommentaryModuleBookCache {
    // Trimmed once so the cache and both loaders use the same key; " ab " and "ab" name the same
    // module.
    val key = abbreviation.trim()
    // Loaders take a native book number and return its articles converted to the
    // current versification; the first reads article bodies, the second does not.
    return CommentaryModuleBookCache(
        abbreviation = key,
        headersLoader = { nativeBookNumber, _ ->
            loadArticlesInModuleNative(key, nativeBookNumber, currentVersification, includeText = true)
        },
        spansLoader = { nativeBookNumber, _ ->
            loadArticlesInModuleNative(key, nativeBookNumber, currentVersification, includeText = false)
        },
    )
}

private suspend fun CommentaryRepository.loadArticlesInModuleNative(
    abbreviation: String,
    nativeBookNumber: Int,
    currentVersification: CurrentVersification,
    includeText: Boolean,
): List<CommentaryArticle> {
    // A module whose info cannot be read yields an empty article list rather than an error.
    val info = readModuleInfo(abbreviation) ?: return emptyList()
    val natives = loadArticlesForBook(abbreviation, nativeBookNumber, includeText = includeText)
    return CommentaryArticleVersification.toCurrent(
        rows = natives,
        moduleInfo = info,
        currentVersification = currentVersification,
        currentVersificationId = info.versificationId,
    )
}
