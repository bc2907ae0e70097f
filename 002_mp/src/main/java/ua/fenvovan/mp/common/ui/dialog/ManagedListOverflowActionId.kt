package ua.fenvovan.mp.common.ui.dialog

/**
 * IDs for the default overflow menu items of managed list rows.
 */
object ManagedListOverflowActionId {
    /**
     * Keep these values distinct; each ID identifies one default menu item.
     */
    const val COPY = "copy"
    const val RESET = "reset"
}
