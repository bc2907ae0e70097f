/*
 * Exception thrown to stop lookup indexing once a cancellation check reports true.
 */
package ua.fenvovan.mp.data.dictionary.lookup

class DictionaryLookupIndexingCancelled : Exception("dictionaries lookup indexing cancelled")
