/*
 * Resolves module HTML body typography from the current appearance style, using the study or the
 * Bible text style according to the text source. Font size is the style's dp size times the
 * workspace content-scale multiplier, and line height comes from the chosen style. The wrap-style
 * builder turns colours into night-aware CSS hex values and adds the font family and an optional
 * @font-face rule. Each composable keys remember on the inputs it reads, so it recomputes only
 * when those inputs change.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.useAppearanceNightMode
import ua.fenvovan.mp.domain.modulehtml.moduleHtmlCssFontFamilyValue
import ua.fenvovan.mp.domain.modulehtml.toCssHex
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceContentScale
import ua.fenvovan.mp.domain.style.FontPaths
import ua.fenvovan.mp.domain.style.StyleFontPresets
import ua.fenvovan.mp.domain.style.StyleTextStyle

@Composable
fun rememberModuleHtmlBodyTextStyle(
    textSource: ModuleHtmlBodyTextSource,
): StyleTextStyle {
    val appearanceStyle = LocalAppearanceStyle.current
    // The interface appearance is a key because the STUDY branch resolves against it; the BIBLE
    // branch ignores it.
    return remember(appearanceStyle.study, appearanceStyle.bible, appearanceStyle.interfaceAppearance, textSource) {
        when (textSource) {
            ModuleHtmlBodyTextSource.STUDY -> appearanceStyle.study.resolvedBodyTextStyle(
                appearanceStyle.interfaceAppearance,
            )
            ModuleHtmlBodyTextSource.BIBLE -> appearanceStyle.bible.verseTextStyle
        }
    }
}

@Composable
fun rememberModuleHtmlScaledFontSizeDp(
    contentScalePercentage: Int,
    textSource: ModuleHtmlBodyTextSource = ModuleHtmlBodyTextSource.STUDY,
): Float {
    val bodyStyle = rememberModuleHtmlBodyTextStyle(textSource)
    // The product is not remembered. For example, 18 dp with a multiplier of 1.25 gives 22.5.
    return bodyStyle.textSizeDp * WorkspaceContentScale.multiplier(contentScalePercentage)
}

@Composable
fun rememberModuleHtmlLineHeightEm(
    textSource: ModuleHtmlBodyTextSource = ModuleHtmlBodyTextSource.STUDY,
): Float {
    val appearanceStyle = LocalAppearanceStyle.current
    // The interface appearance is not a key here, because neither lineHeightEm call takes it.
    return remember(appearanceStyle.study, appearanceStyle.bible, textSource) {
        when (textSource) {
            ModuleHtmlBodyTextSource.STUDY -> appearanceStyle.study.lineHeightEm()
            ModuleHtmlBodyTextSource.BIBLE -> appearanceStyle.bible.lineHeightEm()
        }
    }
}

@Composable
fun rememberModuleHtmlBodyWrapStyle(
    contentScalePercentage: Int,
    htmlFontsBaseUrl: String?,
    textSource: ModuleHtmlBodyTextSource = ModuleHtmlBodyTextSource.STUDY,
    fontSizePxOverride: Float? = null,
): ModuleHtmlBodyWrapStyle {
    val appearanceStyle = LocalAppearanceStyle.current
    val night = useAppearanceNightMode()
    val bodyStyle = rememberModuleHtmlBodyTextStyle(textSource)
    // The multiplier, not the raw percentage, is the remember key, so percentages that map to the
    // same multiplier reuse the cached style.
    val contentScaleMultiplier = WorkspaceContentScale.multiplier(contentScalePercentage)
    return remember(
        appearanceStyle.interfaceAppearance,
        bodyStyle,
        night,
        contentScaleMultiplier,
        htmlFontsBaseUrl,
        fontSizePxOverride,
    ) {
        val interfaceColors = appearanceStyle.interfaceAppearance.colors
        ModuleHtmlBodyWrapStyle(
            textColorCss = bodyStyle.color.resolve(night).toCssHex(),
            linkColorCss = interfaceColors.hyperlinkColor.resolve(night).toCssHex(),
            userDefinedLinkColorCss = interfaceColors.selectionForegroundColor.resolve(night).toCssHex(),
            fontSizePx = fontSizePxOverride ?: (bodyStyle.textSizeDp * contentScaleMultiplier),
            fontFamilyCss = moduleHtmlCssFontFamilyValue(bodyStyle.fontName),
            fontFaceCss = relativeContentFontFaceCss(bodyStyle.fontName, htmlFontsBaseUrl),
        )
    }
}

/**
 * Returns null for blank or preset font names, or when no base URL is given. The base URL is only
 * checked and is not embedded, so the src URLs stay relative to the document's base.
 */
fun relativeContentFontFaceCss(
    fontName: String,
    htmlFontsBaseUrl: String?,
): String? {
    if (fontName.isBlank() || StyleFontPresets.ALL.contains(fontName)) return null
    if (htmlFontsBaseUrl.isNullOrBlank()) return null
    val sources = FontPaths.USER_FONT_FILE_SUFFIXES.joinToString(", ") { suffix ->
        "url('${fontName.replace("\\", "\\\\").replace("'", "\\'")}$suffix')"
    }
    return "@font-face { font-family: ${moduleHtmlCssFontFamilyValue(fontName)}; src: $sources }"
}
