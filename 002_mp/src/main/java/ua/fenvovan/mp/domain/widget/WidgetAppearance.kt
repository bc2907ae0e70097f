/*
 * Holds a widget's visual settings as an immutable value with defaults. normalized() returns a
 * copy brought into allowed ranges, and each of the three text styles normalizes itself.
 */
package ua.fenvovan.mp.domain.widget

import ua.fenvovan.mp.domain.style.DayNightColor

data class WidgetAppearance(
    val darkBackground: Boolean? = true,
    val separateNightColors: Boolean = false,
    val verse: WidgetTextAppearance = WidgetTextAppearance(),
    val position: WidgetTextAppearance = WidgetTextAppearance.positionDefault(),
    val comment: WidgetTextAppearance = WidgetTextAppearance.commentDefault(),
    val ancillaryInfoBelow: Boolean = false,
    val ancillaryInfoIndentDp: Int = 4,
    val backgroundColor: DayNightColor = DayNightColor("#000000", "#000000"),
    val backgroundOpacityPercentage: Int = 10,
    val sampleHomeScreenBackgroundColor: DayNightColor = DayNightColor("#386f7a", "#386f7a"),
    val invisibleSettingsButton: Boolean = false,
    val invisibleNextAndPreviousButton: Boolean = false,
) {
    /**
     * separateNightColors is kept only while darkBackground is null. The indent is clamped to
     * 0..48 dp and the opacity to 0..100, so an indent of 60 becomes 48 and an opacity of -5
     * becomes 0.
     */
    fun normalized(): WidgetAppearance = copy(
        separateNightColors = separateNightColors && darkBackground == null,
        verse = verse.normalized(),
        position = position.normalized(),
        comment = comment.normalized(),
        ancillaryInfoIndentDp = ancillaryInfoIndentDp.coerceIn(0, 48),
        backgroundOpacityPercentage = backgroundOpacityPercentage.coerceIn(0, 100),
    )
}
