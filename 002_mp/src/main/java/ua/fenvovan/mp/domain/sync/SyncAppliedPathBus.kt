package ua.fenvovan.mp.domain.sync

/**
 * In-process notifier for paths applied by sync.
 */
class SyncAppliedPathBus {
    private val listeners = mutableListOf<(Set<String>) -> Unit>()

    /** @return disposer */
    fun addListener(listener: (Set<String>) -> Unit): () -> Unit {
        synchronized(this) { listeners.add(listener) }
        return {
            // Removes one occurrence; a listener added twice needs both disposers.
            synchronized(this) { listeners.remove(listener) }
            Unit
        }
    }

    /** Notifies a snapshot of the listeners with [paths]; does nothing when [paths] is empty. */
    fun publish(paths: Set<String>) {
        if (paths.isEmpty()) return
        // Copied under the lock so listeners run unlocked and may add or remove listeners.
        val snapshot = synchronized(this) { listeners.toList() }
        for (l in snapshot) {
            l(paths)
        }
    }
}
