/*
 * Turns an index into a key by passing it and items[index] to key; out-of-range indexes throw.
 */
package ua.fenvovan.mp.feature.crossreference

class IndexedItemKey(
  private val key: (index: Int, item: Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {

  override fun invoke(index: Int): Any {
    return key(index, this.items[index])
  }
}
