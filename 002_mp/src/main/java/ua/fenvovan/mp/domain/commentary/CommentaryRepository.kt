package ua.fenvovan.mp.domain.commentary

/**
 * Lookup of commentary modules and their articles.
 *
 * [loadArticlesForBook] is keyed by NATIVE book number.
 */
interface CommentaryRepository {

  /** True if the module with [abbreviation] exists. */
  suspend fun exists(abbreviation: String): Boolean

  /** Identity of the module, or `null` when it cannot be read. */
  suspend fun readModuleInfo(abbreviation: String): CommentaryModuleInfo?

  /**
   * Articles of the module for [nativeBookNumber]. [includeText] false skips the
   * article bodies.
   */
  suspend fun loadArticlesForBook(
    abbreviation: String,
    nativeBookNumber: Int,
    includeText: Boolean = true,
  ): List<CommentaryArticleNative>

  /** Fragment content by id. */
  suspend fun loadContentFragments(abbreviation: String, fragmentIds: Set<String>): Map<String, String>

  /**
   * Article search in batches: at most [maxHits] hits collected after [rowOffset] rows.
   * The default returns an empty, fully scanned batch.
   */
  suspend fun searchArticles(
    abbreviation: String,
    fragments: List<String>,
    ignoreAccents: Boolean,
    rowOffset: Int,
    maxHits: Int,
  ): CommentaryArticleSearchBatch = CommentaryArticleSearchBatch(emptyList(), rowOffset, exhausted = true)
}
