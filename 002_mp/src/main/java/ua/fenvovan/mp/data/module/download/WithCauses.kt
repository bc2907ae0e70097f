/*
 * Turns an exception and its cause chain into a single string.
 */
package ua.fenvovan.mp.data.module.download

internal fun Throwable.withCauses(): String {
    val messages = ArrayList<String>()
    var current: Throwable? = this
    // Follows cause links outward, so A caused by B gives "A <- caused by: B", each part built
    // from toString().
    while (current != null) {
        messages += current.toString()
        current = current.cause
    }
    return messages.joinToString(" <- caused by: ")
}
