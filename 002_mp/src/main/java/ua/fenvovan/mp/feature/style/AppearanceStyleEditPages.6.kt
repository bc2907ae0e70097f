package ua.fenvovan.mp.feature.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.ranges.coerceIn
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.ReadableBookGroupColors
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.BibleAppearance
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.InterfaceAppearance
import ua.fenvovan.mp.domain.style.InterfaceColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_edit_book_group_colors_fallback_note

@Composable
private fun interfaceEditBooksSection(
    bookGroupColorsEnabledLabel: String,
    books: BooksAppearance,
    onBooksChange: (String, BooksAppearance) -> Unit,
    interfaceAppearance: InterfaceAppearance,
    previewAppearanceMode: AppearanceMode
) {
    AppearanceStyleBooleanRow(
        label = bookGroupColorsEnabledLabel,
        checked = books.bookGroupColorsEnabled,
        onCheckedChange = { checked ->
            onBooksChange(
                bookGroupColorsEnabledLabel,
                books.copy(bookGroupColorsEnabled = checked)
            )
        }
    )
    // Turning the toggle off only hides the per-group rows and the note. The stored group colors
    // are kept and come back when it is turned on again.
    if (books.bookGroupColorsEnabled) {
        val colors = interfaceAppearance.colors
        // True when either the day or the night palette has to fall back to defaults
        val usesFallbackPalette = remember(books, colors) {
            // Both the day (false) and night (true) palettes are checked, so the note appears if
            // either one falls back, whichever mode is being previewed.
            listOf(false, true).any { useNightMode ->
                ReadableBookGroupColors.resolve(books, interfaceAppearance.colors, useNightMode).usesFallbackPalette
            }
        }
        if (usesFallbackPalette) {
            AppearanceStyleAncillaryNote(
                text = stringResource(Res.string.appearance_style_edit_book_group_colors_fallback_note)
            )
        }
        BibleBookGroup.entries.forEach { group: BibleBookGroup ->
            val label = bibleBookGroupLabel(group)
            // The current color for each row is read per group, so a row always shows what is
            // stored for that group.
            val color = books.foregroundForGroup(group)
            AppearanceStyleDayNightColorRow(
                label = label,
                color = color,
                previewAppearanceMode = previewAppearanceMode,
                onColorChange = { updated: DayNightColor ->
                    onBooksChange(
                        label,
                        books.copy(
                            oldTestamentForeground = if (group == BibleBookGroup.OLD_TESTAMENT) {
                                updated
                            } else {
                                books.oldTestamentForeground
                            },
                            newTestamentForeground = if (group == BibleBookGroup.NEW_TESTAMENT) {
                                updated
                            } else {
                                books.newTestamentForeground
                            },
                            apocryphalForeground = if (group == BibleBookGroup.APOCRYPHAL) {
                                updated
                            } else {
                                books.apocryphalForeground
                            }
                        )
                    )
                }
            )
        }
    }
}

/**
 * Each of these helpers replaces exactly one InterfaceColors field through copy and keeps the
 * rest. It forwards the row label unchanged.
 */
private fun interfaceColorsChange0(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(screenBackground = updated)
    )
}

private fun interfaceColorsChange1(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(cardBackground = updated)
    )
}

private fun interfaceColorsChange2(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(headerBackground = updated)
    )
}

private fun interfaceColorsChange3(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(menuBackground = updated)
    )
}

private fun interfaceColorsChange4(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(menuIcon = updated)
    )
}

private fun interfaceColorsChange5(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(menuText = updated)
    )
}

private fun interfaceColorsChange6(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(readingProgress = updated)
    )
}

private fun interfaceColorsChange7(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(menuActiveBackground = updated)
    )
}

private fun interfaceColorsChange8(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(dropdownBackground = updated)
    )
}

private fun interfaceColorsChange9(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(dropdownText = updated)
    )
}

private fun interfaceColorsChange10(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(dropdownActiveBackground = updated)
    )
}

private fun interfaceColorsChange11(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(dialogBackground = updated)
    )
}

private fun interfaceColorsChange14(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(chromeText = updated)
    )
}

private fun interfaceColorsChange15(
    onColorsChange: (String, InterfaceColors) -> Unit,
    colors: InterfaceColors,
    label: String,
    updated: DayNightColor
) {
    onColorsChange(
        label,
        colors.copy(primaryReadingText = updated)
    )
}

/**
 * The value is passed through unchanged, with no copy of a parent object.
 */
private fun interfaceColorFieldChange(
    onColorChange: (String, DayNightColor) -> Unit,
    label: String,
    updated: DayNightColor
) {
    onColorChange(label, updated)
}

private fun bibleEditOverrideToggled(
    onBibleChange: (String, BibleAppearance) -> Unit,
    overrideLabel: String,
    bible: BibleAppearance,
    checked: Boolean
) {
    // Only the bullet-color override flag changes, and the other Bible settings are kept.
    onBibleChange(
        overrideLabel,
        bible.copy(overrideListBulletColorEnabled = checked)
    )
}

private fun bibleEditBackgroundChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    backgroundLabel: String,
    bible: BibleAppearance,
    updated: DayNightColor
) {
    onBibleChange(
        backgroundLabel,
        bible.copy(background = updated)
    )
}

private fun bibleEditHighlightingOpacityChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    highlightingOpacityLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(
        highlightingOpacityLabel,
        bible.copy(highlightingOpacity = value.toInt().coerceIn(0, 100))
    )
}

private fun bibleEditPercentText(
    it: Float
): String = "${it.toInt()}%"

private fun bibleEditAnnotationBarWidthChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    annotationBarWidthLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(
        annotationBarWidthLabel,
        bible.copy(annotationBarWidth = value.toInt().coerceIn(3, 50))
    )
}

private fun bibleEditAnnotationBarWidthText(
    it: Float
): String = "${it.toInt()}"

private fun bibleEditReadingPlanBarWidthChanged(
    onBibleChange: (String, BibleAppearance) -> Unit,
    readingPlanBarWidthLabel: String,
    bible: BibleAppearance,
    value: Float
) {
    onBibleChange(
        readingPlanBarWidthLabel,
        bible.copy(readingPlanBarWidth = value.toInt().coerceIn(1, 10))
    )
}

private fun bibleEditReadingPlanBarWidthText(
    it: Float
): String = "${it.toInt()}"
