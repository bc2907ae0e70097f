/*
 * Picks a Skia Typeface that can draw Bible text for a requested font name and style, and turns
 * font metrics into a line height and baseline. typefaceForBibleFont first chooses a probe code
 * point from its flags. It then tries generic family lists or an installed font file, then the
 * named family, then fallback family lists, then a per-character system match, and finally the
 * platform fallbacks. Each candidate must map the probes it needs: Hebrew alef, a far-Unicode
 * sample, the cross-reference arrow, or Latin 'A'/'0'. Rejected candidates are closed, except
 * installed faces reported as shared. The code point helpers let callers find a string's first
 * CJK, kana, Hangul or enclosed-alphanumeric code point and reduce it to one probe character.
 */
package ua.fenvovan.mp.feature.bible.rendering

import org.jetbrains.skia.FontMetrics
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Typeface

/**
 * Each probe is passed to getUTF32Glyph, and a nonzero glyph id counts as coverage of that
 * character.
 */
private const val HEBREW_ALEF = 0x05D0
private const val HAN_COVERAGE_CHAR = 0x65E5
private const val KANA_COVERAGE_CHAR = 0x3042
private const val HANGUL_COVERAGE_CHAR = 0xAC00
private const val ENCLOSED_ALPHANUMERIC_COVERAGE_CHAR = 0x24D0
private const val CROSS_REFERENCE_ARROW = 0x21C5

/**
 * List order is preference order, because firstTypefaceWithGlyphs returns the first family whose
 * face passes the coverage checks.
 */
private val SANS_FAMILIES = listOf(
    "sans-serif",
    ".AppleSystemUIFont",
    "Helvetica Neue",
    "Helvetica",
    "Arial",
    "Noto Sans",
    "DejaVu Sans",
    "Roboto",
    "Segoe UI",
)

/**
 * Whenever a far-Unicode probe is requested, this list is put in front of the generic or sans
 * list, so East Asian faces are tried before Latin-first families.
 */
private val EAST_ASIAN_FAMILIES = listOf(
    "Yu Gothic UI",
    "Yu Gothic",
    "Meiryo UI",
    "Meiryo",
    "MS Gothic",
    "Microsoft YaHei UI",
    "Microsoft YaHei",
    "Malgun Gothic",
    "Noto Sans CJK JP",
    "Noto Sans CJK KR",
    "Noto Sans CJK SC",
    "Noto Sans CJK TC",
    "Noto Sans JP",
    "Noto Sans KR",
    "Noto Sans SC",
    "Noto Sans TC",
    "Noto Sans CJK",
    "Source Han Sans",
    "Hiragino Sans",
    "Hiragino Kaku Gothic ProN",
    "PingFang SC",
    "PingFang TC",
    "Apple SD Gothic Neo",
)

private val SERIF_FAMILIES = listOf(
    "serif",
    ".AppleSystemUIFontSerif",
    "Times New Roman",
    "Times",
    "Georgia",
    "Noto Serif",
    "DejaVu Serif",
    "Roboto Serif",
)

private val MONO_FAMILIES = listOf(
    "monospace",
    ".AppleSystemUIFontMonospaced",
    "Menlo",
    "Courier New",
    "Courier",
    "Noto Sans Mono",
    "DejaVu Sans Mono",
    "Roboto Mono",
    "Consolas",
)

/**
 * Resolves a Typeface for [fontName] + [style] using Skia's native FontMgr.
 */
internal fun FontMgr.typefaceForBibleFont(
    fontName: String,
    style: FontStyle,
    needsHebrew: Boolean,
    farUnicodeCoverageChar: Int? = null,
    needsCrossReferenceArrow: Boolean = false,
): Typeface? {
    // This probe is used only by the last-resort per-character match. Hebrew wins over the
    // far-Unicode sample, then the arrow, then 'A'. For example, with both needsHebrew and
    // needsCrossReferenceArrow set, the match probes alef, and that branch checks Hebrew coverage
    // only.
    val representativeChar = when {
        needsHebrew -> HEBREW_ALEF
        farUnicodeCoverageChar != null -> farUnicodeCoverageChar
        needsCrossReferenceArrow -> CROSS_REFERENCE_ARROW
        else -> 'A'.code
    }
    val farUnicodeNeedsAll = farUnicodeCoverageChar != null
    val genericFallback = genericFamiliesFor(fontName)
    // Generic names ("", "sans", "serif", "monospace") never reach the installed-file lookup. This
    // branch returns a face or null.
    if (genericFallback != null) {
        val genericFamilies = if (farUnicodeNeedsAll) {
            EAST_ASIAN_FAMILIES + genericFallback
        } else {
            genericFallback
        }
        return firstTypefaceWithGlyphs(
            this,
            genericFamilies,
            style,
            needHebrew = needsHebrew,
            farUnicodeCoverageChar = farUnicodeCoverageChar,
            needsCrossReferenceArrow = needsCrossReferenceArrow,
        )
            ?: typefaceForCharacter(this, style, representativeChar)
            ?: hebrewOrLatinFallback(needsHebrew)
    }

    // The installed font file is accepted only if it has glyphs and covers every requested class.
    // Otherwise lookup continues with family names.
    skiaTypefaceFromInstalledFont(fontName)?.let { installedTypeface ->
        val readable = installedTypeface.glyphsCount > 0 &&
            (!needsHebrew || installedTypeface.coversHebrew()) &&
            (farUnicodeCoverageChar == null ||
                installedTypeface.coversCodePoint(farUnicodeCoverageChar)) &&
            (!needsCrossReferenceArrow || installedTypeface.coversCrossReferenceArrow())
        if (readable) return installedTypeface
        // A face reported as shared is left open. Any other rejected face is closed so its native
        // resources are released.
        if (!skiaTypefaceIsShared(installedTypeface)) installedTypeface.close()
    }

    val fallbackFamilies = if (farUnicodeNeedsAll) {
        EAST_ASIAN_FAMILIES + SANS_FAMILIES
    } else {
        SANS_FAMILIES
    }
    // For the exact name, the resolved face must really belong to fontName. A manager that
    // substitutes some other face for an unknown name therefore cannot pass it off as the
    // requested font.
    return firstTypefaceWithGlyphs(
        this,
        listOf(fontName),
        style,
        requireFamilyMatch = true,
        needHebrew = needsHebrew,
        farUnicodeCoverageChar = farUnicodeCoverageChar,
        needsCrossReferenceArrow = needsCrossReferenceArrow,
    )
        ?: firstTypefaceWithGlyphs(
            this,
            fallbackFamilies,
            style,
            needHebrew = needsHebrew,
            farUnicodeCoverageChar = farUnicodeCoverageChar,
            needsCrossReferenceArrow = needsCrossReferenceArrow,
        )
        ?: typefaceForCharacter(this, style, representativeChar)
        ?: hebrewOrLatinFallback(needsHebrew)
}

/**
 * Final resort when no installed font covers the request.
 */
private fun hebrewOrLatinFallback(needHebrew: Boolean): Typeface? {
    // The dedicated Hebrew face is returned without its own coverage check.
    if (needHebrew) {
        skiaHebrewFallbackTypeface()?.let { return it }
    }

    // The Latin fallback is returned only when Hebrew is not needed or the face also covers alef.
    // Otherwise the result is null.
    val latin = skiaFallbackTypeface() ?: return null
    return latin.takeIf { !needHebrew || it.coversHebrew() }
}

/**
 * An empty name is treated like "sans". Any other name returns null, which sends the caller down
 * the concrete-family path.
 */
private fun genericFamiliesFor(fontName: String): List<String>? = when (fontName) {
    "", "sans" -> SANS_FAMILIES
    "serif" -> SERIF_FAMILIES
    "monospace" -> MONO_FAMILIES
    else -> null
}

/**
 * Tries each family name in [familyNames] and returns the first Typeface that passes [isUsableFace].
 */
private fun firstTypefaceWithGlyphs(
    fontMgr: FontMgr,
    familyNames: List<String>,
    style: FontStyle,
    requireFamilyMatch: Boolean = false,
    needHebrew: Boolean = false,
    farUnicodeCoverageChar: Int? = null,
    needsCrossReferenceArrow: Boolean = false,
): Typeface? =
    familyNames.firstNotNullOfOrNull { family ->
        usableTypeface(fontMgr, family, style, requireFamilyMatch, needHebrew, farUnicodeCoverageChar, needsCrossReferenceArrow)
    }

/**
 * The legacy lookup is tried before matchFamilyStyle. Each rejected candidate is closed before the
 * next attempt, so at most one face leaves this function open.
 */
private fun usableTypeface(
    fontMgr: FontMgr,
    familyName: String,
    style: FontStyle,
    requireFamilyMatch: Boolean,
    needHebrew: Boolean,
    farUnicodeCoverageChar: Int?,
    needsCrossReferenceArrow: Boolean,
): Typeface? {
    val legacy = fontMgr.legacyMakeTypeface(familyName, style)
    if (legacy.isUsableFace(familyName, requireFamilyMatch, needHebrew, farUnicodeCoverageChar, needsCrossReferenceArrow)) return legacy
    legacy?.close()

    val matched = fontMgr.matchFamilyStyle(familyName, style)
    if (matched.isUsableFace(familyName, requireFamilyMatch, needHebrew, farUnicodeCoverageChar, needsCrossReferenceArrow)) return matched
    matched?.close()
    return null
}

/**
 * With a far-Unicode probe, that probe replaces the Latin 'A'/'0' check, so a CJK-only face can
 * still pass.
 */
private fun Typeface?.isUsableFace(
    requestedFamily: String,
    requireFamilyMatch: Boolean,
    needHebrew: Boolean,
    farUnicodeCoverageChar: Int?,
    needsCrossReferenceArrow: Boolean,
): Boolean {
    if (this == null) return false
    val hasRequestedCoverage = if (farUnicodeCoverageChar != null) {
        coversCodePoint(farUnicodeCoverageChar)
    } else {
        mapsReadableGlyph()
    }
    if (!hasRequestedCoverage) return false
    if (needHebrew && !coversHebrew()) return false
    if (needsCrossReferenceArrow && !coversCrossReferenceArrow()) return false
    if (!requireFamilyMatch) return true
    // A family match succeeds on the primary family name or on any of the face's listed family
    // names, ignoring case.
    if (familyName.equals(requestedFamily, ignoreCase = true)) return true
    return familyNames.any { it.name.equals(requestedFamily, ignoreCase = true) }
}

/** Returns a system Typeface that covers [character], or null if none does. */
private fun typefaceForCharacter(
    fontMgr: FontMgr,
    style: FontStyle,
    character: Int,
): Typeface? =
    fontMgr.matchFamilyStyleCharacter(
        familyName = null,
        style = style,
        bcp47 = null,
        character = character,
    ).let { typeface ->
        if (typeface == null) {
            null
        } else if (character == HEBREW_ALEF) {
            // Each branch closes the matched face before yielding null, because callers keep only
            // a non-null result.
            typeface.takeIf { it.coversHebrew() } ?: typeface.also { it.close() }.let { null }
        } else if (isFarUnicodeCoverageCodePoint(character)) {
            typeface.takeIf { it.coversCodePoint(character) } ?: typeface.also { it.close() }.let { null }
        } else if (character == CROSS_REFERENCE_ARROW) {
            // The arrow case also demands a Latin letter or digit glyph, so a symbol-only face
            // that has the arrow is rejected.
            typeface.takeIf { it.coversCrossReferenceArrow() && it.mapsReadableGlyph() }
                ?: typeface.also { it.close() }.let { null }
        } else {
            typeface.takeIf { it.mapsReadableGlyph() } ?: typeface.also { it.close() }.let { null }
        }
    }

/**
 * A face mapping only digits still passes, because either 'A' or '0' is enough.
 */
private fun Typeface?.mapsReadableGlyph(): Boolean =
    this != null && glyphsCount > 0 &&
        (getUTF32Glyph('A'.code).toInt() != 0 || getUTF32Glyph('0'.code).toInt() != 0)

internal fun Typeface.coversHebrew(): Boolean =
    glyphsCount > 0 && getUTF32Glyph(HEBREW_ALEF).toInt() != 0

internal fun Typeface.coversCodePoint(codePoint: Int): Boolean =
    glyphsCount > 0 && getUTF32Glyph(codePoint).toInt() != 0

internal fun Typeface.coversCrossReferenceArrow(): Boolean =
    glyphsCount > 0 && getUTF32Glyph(CROSS_REFERENCE_ARROW).toInt() != 0

/**
 * Walks the UTF-16 string and joins a valid surrogate pair into one code point. A lone surrogate
 * is tested as its own value. For example, "Ab" returns null, while a surrogate pair encoding a
 * code point in 0x20000..0x2A6DF returns that code point.
 */
internal fun String.firstFarUnicodeCoverageCodePoint(): Int? {
    var i = 0
    while (i < length) {
        val char = this[i]
        val codePoint = if (char.isHighSurrogate() && i + 1 < length && this[i + 1].isLowSurrogate()) {
            Character.toCodePoint(char, this[i + 1])
        } else {
            char.code
        }
        if (isFarUnicodeCoverageCodePoint(codePoint)) return codePoint
        // Steps past both halves of a pair so the low surrogate is not tested separately.
        i += if (char.isHighSurrogate() && i + 1 < length && this[i + 1].isLowSurrogate()) {
            2
        } else {
            1
        }
    }
    return null
}

/** Maps a code point to one sample character of its script, used to probe font coverage. */
internal fun representativeFarUnicodeCoverageChar(codePoint: Int): Int =
    when {
        // Hangul is checked first, then kana, then Han. Code points in the other far ranges, such
        // as 0x3000..0x303F, are returned unchanged and are probed as themselves.
        isHangulCoverageCodePoint(codePoint) -> HANGUL_COVERAGE_CHAR
        isKanaCoverageCodePoint(codePoint) -> KANA_COVERAGE_CHAR
        isHanCoverageCodePoint(codePoint) -> HAN_COVERAGE_CHAR
        isEnclosedAlphanumericCodePoint(codePoint) -> ENCLOSED_ALPHANUMERIC_COVERAGE_CHAR
        else -> codePoint
    }

private fun isEnclosedAlphanumericCodePoint(codePoint: Int): Boolean =
    codePoint in 0x2460..0x24FF

private fun isHangulCoverageCodePoint(codePoint: Int): Boolean =
    codePoint in 0x1100..0x11FF ||
        codePoint in 0x3130..0x318F ||
        codePoint in 0xA960..0xA97F ||
        codePoint in 0xAC00..0xD7AF ||
        codePoint in 0xD7B0..0xD7FF

private fun isKanaCoverageCodePoint(codePoint: Int): Boolean =
    codePoint in 0x3040..0x309F ||
        codePoint in 0x30A0..0x30FF ||
        codePoint in 0x31F0..0x31FF ||
        codePoint in 0xFF65..0xFF9F

private fun isHanCoverageCodePoint(codePoint: Int): Boolean =
    codePoint in 0x2E80..0x2EFF ||
        codePoint in 0x2F00..0x2FDF ||
        codePoint in 0x2FF0..0x2FFF ||
        codePoint in 0x3400..0x4DBF ||
        codePoint in 0x4E00..0x9FFF ||
        codePoint in 0xF900..0xFAFF ||
        codePoint in 0x20000..0x2A6DF ||
        codePoint in 0x2A700..0x2B73F ||
        codePoint in 0x2B740..0x2B81F ||
        codePoint in 0x2B820..0x2CEAF ||
        codePoint in 0x2CEB0..0x2EBEF ||
        codePoint in 0x30000..0x3134F

/**
 * This covers the four script groups above plus further CJK-related symbol, punctuation and
 * fullwidth blocks. Any match makes firstFarUnicodeCoverageCodePoint return that code point.
 */
private fun isFarUnicodeCoverageCodePoint(codePoint: Int): Boolean =
    isHangulCoverageCodePoint(codePoint) ||
        isKanaCoverageCodePoint(codePoint) ||
        isHanCoverageCodePoint(codePoint) ||
        isEnclosedAlphanumericCodePoint(codePoint) ||
        codePoint in 0x3000..0x303F ||
        codePoint in 0x3100..0x312F ||
        codePoint in 0x3190..0x319F ||
        codePoint in 0x31A0..0x31BF ||
        codePoint in 0x31C0..0x31EF ||
        codePoint in 0x3200..0x32FF ||
        codePoint in 0x3300..0x33FF ||
        codePoint in 0x4DC0..0x4DFF ||
        codePoint in 0xA000..0xA48F ||
        codePoint in 0xA490..0xA4CF ||
        codePoint in 0xFE10..0xFE1F ||
        codePoint in 0xFE30..0xFE4F ||
        codePoint in 0xFF00..0xFF64 ||
        codePoint in 0xFFA0..0xFFEF

/**
 * Returns (line height, baseline distance from the top of the line) in pixels using Skia FontMetrics.
 */
internal fun lineMetricsPx(
    metrics: FontMetrics?,
    fontSizePx: Float,
    fontSpacing: Float,
    preferTypographic: Boolean,
): Pair<Float, Float> {
    // Without metrics, the line height is the font size (at least 1px) and the baseline sits at
    // 80% of it. For example, 20px gives (20, 16).
    if (metrics == null) {
        val extent = fontSizePx.coerceAtLeast(1f)
        return Pair(extent, extent * 0.8f)
    }
    val m = metrics
    // Ascent and top are negative above the baseline. So descent holds the full ascent-to-descent
    // span and bottom holds the top-to-bottom span.
    val descent = m.descent - m.ascent
    val bottom = m.bottom - m.top
    // Each candidate is used only if it is at least 1px. For example, with ascent -16, descent 4,
    // top -20 and bottom 6, typographic mode gives 20; otherwise the result is 26.
    val lineH = when {
        preferTypographic && descent >= 1f -> descent
        bottom >= 1f -> bottom
        descent >= 1f -> descent
        fontSpacing >= 1f -> fontSpacing
        else -> fontSizePx.coerceAtLeast(1f)
    }
    // Using the same numbers, the baseline is 16 in typographic mode and 20 otherwise. The 80%
    // fallback applies only when neither ascent nor top is negative.
    val baseline = when {
        preferTypographic && m.ascent < 0f -> -m.ascent
        m.top < 0f -> -m.top
        m.ascent < 0f -> -m.ascent
        else -> lineH * 0.8f
    }
    return Pair(lineH, baseline)
}
