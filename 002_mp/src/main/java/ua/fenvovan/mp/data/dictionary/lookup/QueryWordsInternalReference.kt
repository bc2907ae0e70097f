/*
 * Wraps the repository's internal word query in a callable object that takes the same eight
 * arguments in the same order.
 */
package ua.fenvovan.mp.data.dictionary.lookup

import ua.fenvovan.mp.domain.dictionary.lookup.LookupBiblePlace
import ua.fenvovan.mp.domain.dictionary.lookup.LookupQueryRow

/**
 * Suspend reference to [DictionaryLookupRepositorySqlite.queryWordsInternal]; forwards all
 * arguments unchanged and returns the repository's rows.
 */
internal class QueryWordsInternalReference(
  private val repository: DictionaryLookupRepositorySqlite,
) {
  /**
   * As an operator invoke, an instance is called like a function and suspends while the repository
   * call runs; any exception from that call reaches the caller unchanged.
   */
  suspend operator fun invoke(
    dictionariesInfos: String,
    detailed: Boolean,
    place: LookupBiblePlace,
    isReferenceSearch: Boolean,
    includeReferences: Boolean,
    firstColumns: List<String>,
    query: String,
    secondColumns: List<String>,
  ): List<LookupQueryRow> = repository.queryWordsInternal(
    dictionariesInfos,
    detailed,
    place,
    isReferenceSearch,
    includeReferences,
    firstColumns,
    query,
    secondColumns,
  )
}
