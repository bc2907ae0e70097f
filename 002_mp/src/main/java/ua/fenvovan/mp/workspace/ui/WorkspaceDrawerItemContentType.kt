/*
 * Gives every drawer index a null content type, so all rows share one type.
 */
package ua.fenvovan.mp.workspace.ui

internal class WorkspaceDrawerItemContentType(
    private val items: List<WorkspaceMenuItemDefinition>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
