package ua.fenvovan.mp.domain.style

/**
 * Service interface colors for an application theme.
 */
data class InterfaceColors(
    val backgroundColor: DayNightColor,
    val panelBackgroundColor: DayNightColor,
    val balloonBackgroundColor: DayNightColor,
    val foregroundColor: DayNightColor,
    val ancillaryTextColor: DayNightColor,
    val separatorColor: DayNightColor,
    val primaryActionBackgroundColor: DayNightColor,
    val primaryActionForegroundColor: DayNightColor,
    val hyperlinkColor: DayNightColor,
    val selectionForegroundColor: DayNightColor,
    val selectionBackgroundColor: DayNightColor,
    val secondaryActionForegroundColor: DayNightColor,
    val destructiveActionBackgroundColor: DayNightColor,
    val destructiveActionForegroundColor: DayNightColor
)
