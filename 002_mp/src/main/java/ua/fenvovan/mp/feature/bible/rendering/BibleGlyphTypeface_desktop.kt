/*
 * Desktop hooks for the shared typeface resolver. There are no fallback faces and nothing is
 * reported shared, so rejected installed faces are always closed. Installed fonts are loaded from
 * a file found by name.
 */
package ua.fenvovan.mp.feature.bible.rendering

import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Typeface
import ua.fenvovan.mp.common.ui.style.desktopFontFileForName

fun skiaFallbackTypeface(): Typeface? = null

fun skiaHebrewFallbackTypeface(): Typeface? = null

fun skiaTypefaceIsShared(typeface: Typeface): Boolean = false

fun skiaTypefaceFromInstalledFont(fontName: String): Typeface? {
    val fontFile = desktopFontFileForName(fontName) ?: return null
    // If loading from the path fails, the file's bytes are read instead. An empty file or a read
    // error yields null.
    return FontMgr.default.makeFromFile(fontFile.path)
        ?: runCatching {
            fontFile.readBytes()
                .takeIf { it.isNotEmpty() }
                ?.let { bytes -> Data.makeFromBytes(bytes).let { FontMgr.default.makeFromData(it) } }
        }.getOrNull()
}
