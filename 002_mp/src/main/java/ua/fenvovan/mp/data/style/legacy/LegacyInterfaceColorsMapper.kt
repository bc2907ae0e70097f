/*
 * Builds an InterfaceColors from a legacy DTO, choosing each field from legacy values in a set
 * order of preference and falling back to the given defaults. The panel background is blended
 * toward the final page background, and the balloon background reuses that blended panel unless an
 * override is given. The destructive action colors always come from the defaults.
 */
package ua.fenvovan.mp.data.style.legacy

import ua.fenvovan.mp.data.style.generation.GenerationColorMath
import ua.fenvovan.mp.data.style.persistence.LegacyInterfaceAspectColorsDto
import ua.fenvovan.mp.data.style.persistence.toDomain
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.domain.style.Material1InterfaceColors

/**
 * Projects legacy interface color fields into [InterfaceColors]. Missing legacy fields fall back to [defaults].
 */
fun LegacyInterfaceAspectColorsDto.toInterfaceColors(
    defaults: InterfaceColors = Material1InterfaceColors.colors,
    panelBackgroundOverride: DayNightColor? = null,
    balloonBackgroundOverride: DayNightColor? = null,
): InterfaceColors {
    // Only the enabled state of each button is read. A missing button leaves its state null, so
    // its fields fall through to the defaults.
    val opaqueButtonState = opaqueButton?.enabledState
    val transparentButtonState = transparentButton?.enabledState

    val backgroundColor = backgroundColor?.toDomain() ?: defaults.backgroundColor
    // An explicit override wins over the legacy group background, which wins over the default.
    val rawPanelBackground = panelBackgroundOverride
        ?: groupBackgroundColor?.toDomain()
        ?: defaults.panelBackgroundColor
    // The blend uses the already resolved backgroundColor, so that value must be computed first.
    val panelBackgroundColor =
        GenerationColorMath.dilutePanelTowardBackground(rawPanelBackground, backgroundColor)
    // An override is used as given, without blending. Otherwise the balloon takes the blended
    // panel color.
    val balloonBackgroundColor = balloonBackgroundOverride
        ?: panelBackgroundColor
    val foregroundColor = foregroundColor?.toDomain() ?: defaults.foregroundColor
    val ancillaryTextColor = ancillaryTextColor?.toDomain() ?: defaults.ancillaryTextColor
    val separatorColor = separatorColor?.toDomain() ?: defaults.separatorColor

    val primaryActionBackgroundColor = opaqueButtonState
        ?.backgroundColor
        ?.toDomain()
        ?: defaults.primaryActionBackgroundColor
    val primaryActionForegroundColor = opaqueButtonState
        ?.foregroundColor
        ?.toDomain()
        ?: defaults.primaryActionForegroundColor

    val hyperlinkColor = hyperlinkTextColor?.toDomain() ?: defaults.hyperlinkColor
    // Highlighted text is preferred, and the highlighted element color is the fallback.
    val selectionForegroundColor = highlightedTextColor?.toDomain()
        ?: highlightedElementColor?.toDomain()
        ?: defaults.selectionForegroundColor
    val selectionBackgroundColor = highlightedBackgroundColor?.toDomain()
        ?: defaults.selectionBackgroundColor

    // this.foregroundColor reads the legacy DTO field, because the local val of the same name
    // shadows it. So the legacy foreground comes before the default secondary action color.
    val secondaryActionForegroundColor = transparentButtonState
        ?.foregroundColor
        ?.toDomain()
        ?: this.foregroundColor?.toDomain()
        ?: defaults.secondaryActionForegroundColor

    return InterfaceColors(
        backgroundColor = backgroundColor,
        panelBackgroundColor = panelBackgroundColor,
        balloonBackgroundColor = balloonBackgroundColor,
        foregroundColor = foregroundColor,
        ancillaryTextColor = ancillaryTextColor,
        separatorColor = separatorColor,
        primaryActionBackgroundColor = primaryActionBackgroundColor,
        primaryActionForegroundColor = primaryActionForegroundColor,
        hyperlinkColor = hyperlinkColor,
        selectionForegroundColor = selectionForegroundColor,
        selectionBackgroundColor = selectionBackgroundColor,
        secondaryActionForegroundColor = secondaryActionForegroundColor,
        destructiveActionBackgroundColor = defaults.destructiveActionBackgroundColor,
        destructiveActionForegroundColor = defaults.destructiveActionForegroundColor,
    )
}
