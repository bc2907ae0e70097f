/*
 * Turns a key function that takes an index and an item into one that takes only the index.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

@Suppress("FunctionName")
internal fun StrongNumberUsageItemKey(key: (Int, StrongNumberUsageItem) -> Any, items: List<StrongNumberUsageItem>): (Int) -> Any =
    { index -> key(index, items[index]) }
