/*
 * Holds a mutable Int counter that callers can share and increment; it has no synchronization.
 */
package ua.fenvovan.mp.domain.bible.search.engine

class MutableInt(var value: Int = 0) {
    fun incrementAndGet(): Int {
        ++value
        return value
    }

    fun get() = value
}
