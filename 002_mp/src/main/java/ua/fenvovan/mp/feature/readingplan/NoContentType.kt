/*
 * Maps every item to null, so the list gets no content type.
 */
package ua.fenvovan.mp.feature.readingplan

private object NoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
