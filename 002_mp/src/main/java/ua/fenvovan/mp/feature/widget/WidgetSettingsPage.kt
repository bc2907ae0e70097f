package ua.fenvovan.mp.feature.widget

/** Pages of the widget settings screen. */
enum class WidgetSettingsPage {
    /**
     * Reordering entries changes their ordinal values.
     */
    MAIN,
    APPEARANCE,
}
