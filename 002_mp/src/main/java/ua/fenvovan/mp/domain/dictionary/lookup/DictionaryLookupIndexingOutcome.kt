/*
 * Reports how an indexing run ended: success, cancellation, or failure carrying its cause;
 * isSuccess is true only for Success.
 */
package ua.fenvovan.mp.domain.dictionary.lookup

sealed class DictionaryLookupIndexingOutcome {

    data object Success : DictionaryLookupIndexingOutcome()

    data object Cancelled : DictionaryLookupIndexingOutcome()

    data class Failed(val cause: Throwable) : DictionaryLookupIndexingOutcome()

    val isSuccess: Boolean get() = this is Success
}
