package ua.fenvovan.mp.workspace.ui

class WorkspaceDrawerItemContentType(
    private val items: List<WorkspaceMenuItemDefinition>,
) : (index: Int) -> Any? {
    /**
     * Every index maps to a null content type. Reading items[index] still throws for an
     * out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
