/*
 * Holds one shared composable lambda that draws a text alignment option's icon and label for the
 * widget text appearance editor.
 */
package ua.fenvovan.mp.feature.widget

import androidx.compose.runtime.Composable
import ua.fenvovan.mp.domain.widget.WidgetTextAlignment

internal object `ComposableSingletons$WidgetTextAppearanceEditorKt` {
    /** Backing field for lambda-436753410 in WidgetTextAppearanceEditor.kt. */
    private
    /**
     * The Boolean argument is ignored, so the option looks the same whatever value is passed; only
     * the alignment changes the output.
     */
    val `lambda_-436753410`: @Composable (
      WidgetTextAlignment,
      Boolean
    ) -> Unit =
        { alignment: WidgetTextAlignment, _: Boolean ->
              AlignmentIconAndLabel(alignment = alignment)
        }

    /** Accessor for lambda-436753410 in WidgetTextAppearanceEditor.kt. */
    val lambda_436753410: @Composable (WidgetTextAlignment, Boolean) -> Unit
      @JvmName("getLambda\$_436753410\$fenvovan_mp_shared")
      get() = `lambda_-436753410`
}
