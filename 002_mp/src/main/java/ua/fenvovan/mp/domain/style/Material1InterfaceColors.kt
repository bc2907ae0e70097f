/*
 * Defines one fixed InterfaceColors value that gives each interface slot of the Material1 family a
 * day/night color pair.
 */
package ua.fenvovan.mp.domain.style

object Material1InterfaceColors {
    /**
     * Some slots share values: panel and balloon backgrounds are identical, and the secondary
     * action foreground repeats foregroundColor, so changing one of these leaves its twin as it
     * was.
     */
    val colors: InterfaceColors = InterfaceColors(
        backgroundColor = DayNightColor("#f8faf7", "#141816"),
        panelBackgroundColor = DayNightColor("#ffffff", "#1c211e"),
        balloonBackgroundColor = DayNightColor("#ffffff", "#1c211e"),
        foregroundColor = DayNightColor("#202622", "#e2e6e3"),
        ancillaryTextColor = DayNightColor("#6b756e", "#c0c9c2"),
        separatorColor = DayNightColor("#d7ded5", "#8a938c"),
        primaryActionBackgroundColor = DayNightColor("#48684a", "#9cc2a0"),
        primaryActionForegroundColor = DayNightColor("#ffffff", "#0f2913"),
        hyperlinkColor = DayNightColor("#264766", "#9cc0e0"),
        selectionForegroundColor = DayNightColor("#1e8432", "#1a9636"),
        selectionBackgroundColor = DayNightColor("#d9e2d9", "#243c28"),
        secondaryActionForegroundColor = DayNightColor("#202622", "#e2e6e3"),
        destructiveActionBackgroundColor = DayNightColor("#ba1a1a", "#ffb4ab"),
        destructiveActionForegroundColor = DayNightColor("#ffffff", "#690005")
    )
}
