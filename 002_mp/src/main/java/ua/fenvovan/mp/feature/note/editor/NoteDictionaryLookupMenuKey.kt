/*
 * Declares a stateless singleton data object that can serve as a unique key.
 */
package ua.fenvovan.mp.feature.note.editor

internal data object NoteDictionaryLookupMenuKey
