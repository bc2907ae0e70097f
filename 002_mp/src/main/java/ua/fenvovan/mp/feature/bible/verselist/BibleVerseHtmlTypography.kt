package ua.fenvovan.mp.feature.bible.verselist

import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.modulehtml.moduleHtmlCssFontFamilyValue
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.feature.modulehtml.relativeContentFontFaceCss
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseHtmlTypography.MarkedVerse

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

/**
 * Applies the verse text style of each marked verse's module and book to the HTML,
 * falling back to the current body style while the styles are being resolved.
 */
@Composable
fun rememberBibleVerseHtmlWithBookTypography(
    html: String,
    htmlFontsBaseUrl: String?,
): String {
    val resolver = LocalBibleVerseListAppearanceResolver.current
    val bodyStyle = LocalAppearanceStyle.current.bible.verseTextStyle
    // Parsed only when the HTML changes, so a stable list keys the lookup below.
    val verses = remember(html) { BibleVerseHtmlTypography.markedVerses(html) }
    // Starts empty, so the first render uses the body style until lookups finish.
    val resolvedStyles by produceState(
        initialValue = emptyMap<MarkedVerse, StyleTextStyle>(),
        key1 = resolver,
        key2 = verses,
    ) {
        value = when (resolver) {
            // Without a resolver, every verse keeps the body style.
            null -> emptyMap()
            else -> verses.associateWith { marked ->
                resolver.resolve(marked.moduleAbbreviation, marked.bookNumber).verseTextStyle
            }
        }
    }
    // Rebuilt when the resolved styles arrive.
    return remember(html, bodyStyle, resolvedStyles, htmlFontsBaseUrl) {
        BibleVerseHtmlTypography.apply(html, bodyStyle, resolvedStyles, htmlFontsBaseUrl)
    }
}
