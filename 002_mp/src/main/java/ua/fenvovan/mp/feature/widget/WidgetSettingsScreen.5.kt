package ua.fenvovan.mp.feature.widget

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.persistence.ProfileCatalogEntry
import ua.fenvovan.mp.feature.profile.profileDisplayName

/**
 * Width of the widest abbreviation rendered in bold label text on one line,
 * clamped to [ModuleAbbreviationMinWidth]..[ModuleAbbreviationMaxWidth].
 */
@Composable
private fun rememberModuleAbbreviationColumnWidth(abbreviations: List<String>): Dp {
    val uniqueAbbreviations = remember(abbreviations) { abbreviations.distinct() }
    val density = LocalDensity.current
    val textStyle = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
    val textMeasurer = rememberTextMeasurer()
    // Keyed on style and density so a theme or display-density change re-measures, while
    // recompositions with equal inputs reuse the width.
    return remember(uniqueAbbreviations, textStyle, density) {
        if (uniqueAbbreviations.isEmpty()) {
            // maxOf throws on an empty collection, so an empty list falls back to the minimum
            // width.
            ModuleAbbreviationMinWidth
        } else {
            val widthPx = uniqueAbbreviations.maxOf { abbreviation ->
                textMeasurer.measure(
                    text = AnnotatedString(abbreviation),
                    style = textStyle,
                    maxLines = 1,
                    softWrap = false
                ).size.width
            }
            // Measured size is in pixels; it is converted before clamping, so the clamp bounds are
            // compared in Dp.
            with(density) { widthPx.toDp() }
                .coerceIn(ModuleAbbreviationMinWidth, ModuleAbbreviationMaxWidth)
        }
    }
}

/** Width of the text "000" in body text on one line. */
@Composable
private fun rememberThreeDigitWidth(): Dp {
    val textStyle = MaterialTheme.typography.bodyLarge
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    return remember(textStyle, density) {
        with(density) {
            textMeasurer.measure(
                text = AnnotatedString("000"),
                style = textStyle,
                maxLines = 1,
                softWrap = false
            ).size.width.toDp()
        }
    }
}

/**
 * Returns [installed] with the trimmed [selectedAbbreviation] prepended if it
 * isn't empty and isn't already present, so the current value still shows up
 * in the picker.
 */
private fun moduleOptions(installed: List<InstalledModule>, selectedAbbreviation: String): List<InstalledModule> {
    val trimmed = selectedAbbreviation.trim()
    // Exact, case-sensitive match of the trimmed value against stored abbreviations.
    return if (trimmed.isEmpty() || installed.any { it.abbreviation == trimmed }) {
        installed
    } else {
        // The placeholder borrows the first installed module's kind, or BIBLE when nothing is
        // installed, and has no title or file name.
        val kind = installed.firstOrNull()?.kind ?: ModuleKind.BIBLE
        listOf(
            InstalledModule(
                kind = kind,
                abbreviation = trimmed,
                title = "",
                fileName = ""
            )
        ) + installed
    }
}

@Composable
private fun profileOptionLabel(entry: ProfileCatalogEntry): String =
    profileDisplayName(baseName = entry.baseName, isDefault = entry.isDefault)
