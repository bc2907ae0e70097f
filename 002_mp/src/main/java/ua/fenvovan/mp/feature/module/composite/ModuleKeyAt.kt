/*
 * Turns a list index into a key by applying key to the module at that index.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule

internal class ModuleKeyAt(
    private val key: (CompositeBibleModule) -> Any,
    private val items: List<CompositeBibleModule>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
