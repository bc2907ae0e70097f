package ua.fenvovan.mp.feature.bible.verselist

import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.modulehtml.moduleHtmlCssFontFamilyValue
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.feature.modulehtml.relativeContentFontFaceCss

/**
 * Wraps verse HTML in marker spans carrying the module and book number, and later applies per-verse
 * styling (font family and relative font size) to those markers as inline CSS.
 */
internal object BibleVerseHtmlTypography {
  /** Module and book carried by a verse marker; also the key for looking up a verse's style. */
  data class MarkedVerse(
    val moduleAbbreviation: String,
    val bookNumber: Int,
  )

  /**
   * Must match the tag built by mark exactly, including quotes and attribute order; a change to
   * either breaks markedVerses and apply.
   */
  private val MarkerRegex = Regex("<span class='mb-bible-verse' data-module='([^']*)' data-book='(\\d+)'>")

  /** CSS class of the marker span wrapped around each verse's HTML. */
  const val VERSE_CLASS = "mb-bible-verse"

  fun mark(verseHtml: String, moduleAbbreviation: String, bookNumber: Int): String {
    // Dropping these characters keeps the module inside the single-quoted attribute, so the
    // ([^']*) group captures it whole.
    val safeModule = moduleAbbreviation.filterNot { it == '\'' || it == '<' || it == '>' || it == '&' }
    return "<span class='$VERSE_CLASS' data-module='$safeModule' data-book='$bookNumber'>" +
      verseHtml +
      "</span>"
  }

  fun markedVerses(html: String): Set<MarkedVerse> =
    MarkerRegex.findAll(html).map { match -> MarkedVerse(match.groupValues[1], match.groupValues[2].toInt()) }.toSet()

  /**
   * Adds an inline `style` (a `font-family` and/or a `font-size` in em relative to [bodyStyle]) to each
   * marker whose `(module, book)` has a style in [styles] that yields any CSS, and prepends the
   * `@font-face` rules needed for those fonts in a `<style>` block.
   *
   * Returns [html] unchanged if [styles] is empty.
   */
  fun apply(
    html: String,
    bodyStyle: StyleTextStyle,
    styles: Map<MarkedVerse, StyleTextStyle>,
    htmlFontsBaseUrl: String?,
  ): String {
    if (styles.isEmpty()) return html
    // A set, so verses sharing a font emit its @font-face rule only once.
    val fontFaces = mutableSetOf<String>()
    val result = MarkerRegex.replace(html) { match ->
      val marked = MarkedVerse(match.groupValues[1], match.groupValues[2].toInt())
      val style = styles[marked]
      val decl = style?.let { inlineCss(it, bodyStyle) }
      if (style != null && decl != null) {
        relativeContentFontFaceCss(style.fontName, htmlFontsBaseUrl)
          ?.let { fontFaces += it }
        // Adds the style just before the closing '>', so the class and data attributes stay in the
        // same order.
        match.value.removeSuffix(">") + " style=\"$decl\">"
      } else {
        match.value
      }
    }
    if (fontFaces.isEmpty()) return result
    return "<style>${fontFaces.joinToString(" ")}</style>$result"
  }

  private const val EM_PRECISION = 1_000.0

  internal fun inlineCss(style: StyleTextStyle, bodyStyle: StyleTextStyle): String? {
    val parts = buildList {
      if (style.fontName.isNotBlank() && style.fontName != bodyStyle.fontName) {
        add("font-family: ${moduleHtmlCssFontFamilyValue(style.fontName)}")
      }
      // A zero body or verse size would divide by zero or give 0em, so size is then left out.
      if (bodyStyle.textSizeDp > 0f && style.textSizeDp > 0f && style.textSizeDp != bodyStyle.textSizeDp) {
        // Rounds to three decimals: 18dp over a 16dp body gives 1.125em, and 14dp over 12dp gives
        // 1.167em.
        val relEm = (style.textSizeDp / bodyStyle.textSizeDp * EM_PRECISION).roundToInt() / EM_PRECISION
        add("font-size: ${relEm}em")
      }
    }
    return if (parts.isEmpty()) null else parts.joinToString("; ")
  }
}
