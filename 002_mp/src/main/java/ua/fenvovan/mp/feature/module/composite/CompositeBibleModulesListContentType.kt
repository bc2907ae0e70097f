/*
 * Turns a per-module content-type function into an index-based one by looking up the module in
 * items.
 */
package ua.fenvovan.mp.feature.module.composite

import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule

class CompositeBibleModulesListContentType(
    private val contentType: (CompositeBibleModule) -> Any?,
    private val items: List<CompositeBibleModule>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
