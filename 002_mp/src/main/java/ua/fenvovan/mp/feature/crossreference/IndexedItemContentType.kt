package ua.fenvovan.mp.feature.crossreference

class IndexedItemContentType(
  private val items: List<Any?>,
) : (Int) -> Any? {

  override fun invoke(index: Int): Any? {
    // The item is only looked up; no content type is assigned.
    this.items[index]
    return null
  }
}
