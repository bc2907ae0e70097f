/*
 * Maps a list index to the lazy-list key of the installed module at that position.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule

private class AddModulesToSetKey(
    private val key: (InstalledModule) -> Any?,
    private val items: List<InstalledModule>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
