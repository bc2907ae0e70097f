/*
 * Guesses a text's language offline from the Unicode blocks of its letters. It needs at least 24
 * trimmed characters and picks the script with the most letters. That script must hold at least
 * 45% of all letters and must not be outnumbered by Latin letters. The reported confidence is that
 * share, clamped to 0.45–0.95.
 */
package ua.fenvovan.mp.domain.tts

import ua.fenvovan.mp.common.locale.LanguageCodes

/**
 * Offline Unicode-script heuristic for note/commentary TTS language selection.
 * Intentionally conservative: returns null when signal is weak or mixed.
 */
object ScriptHeuristicTextLanguageDetector : TextLanguageDetector {

    override fun detect(text: String): DetectedLanguage? {
        val sample = text.trim()
        if (sample.length < 24) return null

        var hebrew = 0
        var arabic = 0
        var greek = 0
        var cyrillic = 0
        var cjk = 0
        var armenian = 0
        var georgian = 0
        var thai = 0
        var latinRun = 0
        var letters = 0

        sample.forEach { ch ->
            if (!ch.isLetter()) return@forEach
            // Non-letters are skipped, but letters outside every listed block still raise the
            // total, which lowers each script's share.
            letters++
            when {
                ch.code in 0x0590..0x05FF || ch.code in 0xFB1D..0xFB4F -> hebrew++
                ch.code in 0x0600..0x06FF || ch.code in 0x0750..0x077F || ch.code in 0x08A0..0x08FF ||
                    ch.code in 0xFB50..0xFDFF || ch.code in 0xFE70..0xFEFF -> arabic++
                ch.code in 0x0370..0x03FF || ch.code in 0x1F00..0x1FFF -> greek++
                ch.code in 0x0400..0x052F || ch.code in 0x0500..0x052F -> cyrillic++
                ch.code in 0x0530..0x058F -> armenian++
                ch.code in 0x10A0..0x10FF -> georgian++
                ch.code in 0x0E00..0x0E7F -> thai++
                ch.code in 0x3040..0x30FF || ch.code in 0x3400..0x9FFF || ch.code in 0xF900..0xFAFF ||
                    ch.code in 0xAC00..0xD7AF -> cjk++
                ch in 'A'..'Z' || ch in 'a'..'z' || ch.code in 0x00C0..0x024F -> latinRun++
            }
        }
        if (letters == 0) return null

        val scored = listOf(
            "he" to hebrew,
            "ar" to arabic,
            "el" to greek,
            "ru" to cyrillic,
            "hy" to armenian,
            "ka" to georgian,
            "th" to thai,
            "zh" to cjk,
        )
        // On a tie, maxBy keeps the earlier list entry, so list order decides; kana, Han and
        // Hangul all map to zh.
        val top = scored.maxBy { it.second }
        val topCount = top.second
        // With 40 letters, 20 Hebrew and 20 Latin, the ratio is 0.5, and the tie with Latin still
        // passes.
        val ratio = topCount.toFloat() / letters
        if (topCount <= 0 || ratio < 0.45f) return null
        if (topCount < latinRun) return null

        return DetectedLanguage(
            languageTag = LanguageCodes.primary(top.first),
            confidence = ratio.coerceIn(0.45f, 0.95f),
        )
    }
}
