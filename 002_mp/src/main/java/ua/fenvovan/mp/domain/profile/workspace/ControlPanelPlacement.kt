package ua.fenvovan.mp.domain.profile.workspace

/**
 * Where a window's control panel is placed relative to its content.
 */
enum class ControlPanelPlacement {
    /**
     * Only top and bottom exist, so a `when` expression over this enum needs exactly these two
     * branches.
     */
    TOP,
    BOTTOM,
}
