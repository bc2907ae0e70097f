/*
 * Derives a style name from a legacy theme file name through AppearanceStylePaths.
 */
package ua.fenvovan.mp.data.style.legacy

import ua.fenvovan.mp.domain.style.AppearanceStylePaths

fun legacyThemeStyleNameFromFileName(fileName: String): String =
    AppearanceStylePaths.styleNameFromLegacyThemeFileName(fileName, "Material 1")
