package ua.fenvovan.mp.workspace.ui

/**
 * The result is always null, yet an index outside items still throws.
 */
class WorkspaceDrawerItemIndexProbe(
    private val items: List<Any>
) : (Int) -> Any? {

    // Items have no content type; the element is still read at the index.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
