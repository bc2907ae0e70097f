package ua.fenvovan.mp.feature.bible.balloon

/**
 * Backward navigation stack for a module HTML article balloon: [push] stores an entry, [pop] returns
 * the most recent one (or null when empty), and [canGoBack] tells whether any entry is stored.
 */
class ModuleHtmlArticleBalloonHistory<T> {
    private val stack = ArrayDeque<T>()

    val canGoBack: Boolean get() = stack.isNotEmpty()

    fun push(entry: T) {
        stack.addLast(entry)
    }

    /**
     * Last in, first out. It returns null instead of throwing when empty, so canGoBack need not be
     * checked first.
     */
    fun pop(): T? = stack.removeLastOrNull()

    fun clear() {
        stack.clear()
    }
}
