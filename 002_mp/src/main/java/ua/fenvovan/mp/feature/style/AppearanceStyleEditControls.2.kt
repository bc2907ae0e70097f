/*
 * Renders a checkable toggle whose label is drawn in the given weight, style and decoration, so
 * the label itself previews the typography it switches. When the toggle is flipped with a preview
 * target set, it first asks the composition-local preview controller to blink that target, then
 * calls onToggle.
 */
package ua.fenvovan.mp.feature.style

// Losing version of AppearanceStyleTypographyToggle from the merge of AppearanceStyleEditControls.kt
// (the kept version resolves against the declared types); this piece stays out of the build.

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

@Suppress("LongParameterList")
@Composable
internal fun AppearanceStyleTypographyToggle(
    label: String,
    selected: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    fontStyle: FontStyle = FontStyle.Normal,
    textDecoration: TextDecoration? = null,
    previewTarget: AppearanceStylePreviewTarget? = null,
) {
    // May be null when no controller is provided, so the blink request uses a safe call and is
    // skipped.
    val controller = LocalAppearanceStylePreviewController.current
    // The blink request goes out before onToggle runs; without a previewTarget only onToggle is
    // called.
    AppearanceStylePreviewToggle(
        checked = selected,
        onCheckedChange = {
            if (previewTarget != null) controller?.requestBlink(previewTarget)
            onToggle()
        },
        modifier = modifier,
        tag = appearanceStylePropertyTestTag(previewTarget, null),
    ) {
        // A null fontWeight or textDecoration leaves the Text default in place.
        Text(
            text = label,
            fontWeight = fontWeight,
            fontStyle = fontStyle,
            textDecoration = textDecoration,
        )
    }
}
