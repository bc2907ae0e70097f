/*
 * Maps a list index to the content type of the installed module at that position.
 */
package ua.fenvovan.mp.feature.module.selection

import ua.fenvovan.mp.domain.module.InstalledModule

private class AddModulesToSetContentType(
    private val contentType: (InstalledModule) -> Any?,
    private val items: List<InstalledModule>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
