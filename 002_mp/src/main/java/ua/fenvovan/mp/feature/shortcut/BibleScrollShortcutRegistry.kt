package ua.fenvovan.mp.feature.shortcut

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf

@Stable
internal class BibleScrollShortcutRegistry {
    private val registered = mutableStateListOf<BibleScrollShortcutActions>()

    // Prefers the most recently registered actions of the current window, else the most recent overall.
    val active: BibleScrollShortcutActions?
        get() = registered.lastOrNull { it.isCurrentWindow() } ?: registered.lastOrNull()

    /**
     * Removing first moves an instance that is already registered to the end, making it most
     * recent without a duplicate entry.
     */
    fun register(actions: BibleScrollShortcutActions) {
        registered.remove(actions)
        registered.add(actions)
    }

    /**
     * Removing an instance that isn't registered does nothing.
     */
    fun unregister(actions: BibleScrollShortcutActions) {
        registered.remove(actions)
    }
}
