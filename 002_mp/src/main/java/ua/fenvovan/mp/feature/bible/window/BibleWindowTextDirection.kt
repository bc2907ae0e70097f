/*
 * Translates a content TextDirection into Compose's TextAlign and LayoutDirection.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import ua.fenvovan.mp.domain.bible.content.TextDirection

/**
 * Both when expressions lack an else branch, so they compile only while these two cases cover
 * every TextDirection value.
 */
internal object BibleWindowTextDirection {
    fun textAlignFor(direction: TextDirection): TextAlign = when (direction) {
        TextDirection.LEFT_TO_RIGHT -> TextAlign.Start
        TextDirection.RIGHT_TO_LEFT -> TextAlign.End
    }

    fun layoutDirectionFor(direction: TextDirection): LayoutDirection = when (direction) {
        TextDirection.LEFT_TO_RIGHT -> LayoutDirection.Ltr
        TextDirection.RIGHT_TO_LEFT -> LayoutDirection.Rtl
    }
}
