/*
 * Key lookup that yields null for every item, whatever it is.
 */
package ua.fenvovan.mp.feature.memorize

private val MemorizeCollectionsItemsDefaultKey: (Any) -> Any? = { null }
