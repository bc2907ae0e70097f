/*
 * Search failure that the runner catches, keeping the first message.
 */
package ua.fenvovan.mp.data.bible.search

class BibleSearchException(message: String, cause: Throwable? = null) : Exception(message, cause)
