package ua.fenvovan.mp.feature.bible.rendering

import kotlin.text.CharCategory

/**
 * Hebrew / RTL helpers.
 *
 * Reverses grapheme clusters (base letter + combining marks) so that text stored
 * in logical order reads correctly left-to-right.
 */
object BibleRtlVisualOrder {
    private const val HEBREW_BLOCK_START = 0x0590
    private const val HEBREW_BLOCK_END = 0x05FF
    private const val HEBREW_PRESENTATION_START = 0xFB1D
    private const val HEBREW_PRESENTATION_END = 0xFB4F

    /** Broad RTL script ranges (Hebrew, Arabic, Syriac, …). */
    private const val RTL_SCRIPTS_START = 0x0590
    private const val RTL_SCRIPTS_END = 0x08FF
    private const val RTL_PRESENTATION_START = 0xFB1D
    private const val RTL_PRESENTATION_END = 0xFDFF
    private const val ARABIC_PRESENTATION_B_START = 0xFE70
    private const val ARABIC_PRESENTATION_B_END = 0xFEFF

    /** Returns the text with its grapheme clusters in reverse order. */
    fun visualOrder(text: String): String {
        // A single char cannot be reordered.
        if (text.length <= 1) return text
        val clusters = graphemeClusters(text)
        // A single cluster, such as one letter with its marks, is returned unchanged.
        if (clusters.size <= 1) return text
        return buildString(text.length) {
            // For example, "e" + U+0301 + "b" gives clusters ["é", "b"] and returns "bé".
            for (index in clusters.indices.reversed()) {
                append(clusters[index])
            }
        }
    }

    /** Logical grapheme clusters in string order. */
    fun graphemeClusters(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        // The text length is an upper bound on the number of clusters.
        val clusters = ArrayList<String>(text.length)
        val current = StringBuilder()
        for (char in text) {
            // Every non-mark char starts a new cluster. A mark at the very start opens the first
            // cluster, because current is empty.
            if (current.isNotEmpty() && !isCombiningMark(char)) {
                clusters.add(current.toString())
                current.clear()
                current.append(char)
            } else {
                current.append(char)
            }
        }
        if (current.isNotEmpty()) {
            clusters.add(current.toString())
        }
        return clusters
    }

    fun graphemeClusterCount(text: String): Int {
        if (text.isEmpty()) return 0
        var count = 0
        for (char in text) {
            // This mirrors graphemeClusters. The first char always counts, even if it is a mark,
            // so the result equals graphemeClusters(text).size.
            if (count == 0 || !isCombiningMark(char)) {
                count++
            }
        }
        return count
    }

    fun containsHebrew(text: String): Boolean = text.any { char -> isHebrewChar(char) }

    /** Hebrew, Arabic, Syriac, etc. — strong right-to-left scripts. */
    fun containsRightToLeftScript(text: String): Boolean = text.any { char ->
        val code = char.code
        // This range also covers the whole Hebrew block used by isHebrewChar.
        code in RTL_SCRIPTS_START..RTL_SCRIPTS_END ||
            code in RTL_PRESENTATION_START..RTL_PRESENTATION_END ||
            code in ARABIC_PRESENTATION_B_START..ARABIC_PRESENTATION_B_END
    }

    fun containsCombiningMarks(text: String): Boolean = text.any { isCombiningMark(it) }

    /** Hebrew script / common Hebrew presentation forms. */
    fun isHebrewChar(char: Char): Boolean {
        val code = char.code
        return code in HEBREW_BLOCK_START..HEBREW_BLOCK_END ||
            code in HEBREW_PRESENTATION_START..HEBREW_PRESENTATION_END
    }

    /** Combining / enclosing marks that must stay attached to their base letter when reversing. */
    fun isCombiningMark(char: Char): Boolean = when (char.category) {
        CharCategory.NON_SPACING_MARK,
        CharCategory.COMBINING_SPACING_MARK,
        CharCategory.ENCLOSING_MARK,
        -> true

        else -> false
    }
}
