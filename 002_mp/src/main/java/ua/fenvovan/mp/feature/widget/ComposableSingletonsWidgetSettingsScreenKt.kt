/*
 * Holds the fixed composable lambdas of the widget settings screen as single shared values, so
 * each recomposition reuses the same instance instead of building a new one. Each lambda sits in a
 * private field and is read through a matching public property. The lambdas capture no state;
 * string resources, typography and colours are read only when they are invoked. The three with a
 * RowScope receiver fit row-shaped slots such as Material 3 button content.
 */
package ua.fenvovan.mp.feature.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.dialog_action_reset
import ua.fenvovan.mp.shared.generated.resources.widget_appearance_and_preview
import ua.fenvovan.mp.shared.generated.resources.widget_reset_appearance_confirm

internal object `ComposableSingletons$WidgetSettingsScreenKt` {
    /** Backing field for lambda-1880371281 in WidgetSettingsScreen.kt. */
    private
    /**
     * Draws nothing; it fills a slot that needs a composable but has no content.
     */
    val `lambda_-1880371281`: @Composable () -> Unit = {}

    /** Backing field for lambda-490958713 in WidgetSettingsScreen.kt. */
    private
    /**
     * Label for the reset action; the RowScope receiver lets it be passed directly as button
     * content.
     */
    val `lambda_-490958713`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.dialog_action_reset))
    }

    /** Backing field for lambda-809458989 in WidgetSettingsScreen.kt. */
    private
    val `lambda_-809458989`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.appearance_style_dialog_cancel))
    }

    /** Backing field for lambda-731882986 in WidgetSettingsScreen.kt. */
    private
    /**
     * Body text for the reset confirmation. Its colour comes from interfaceStyleColors at
     * composition time, so it follows the active interface style.
     */
    val `lambda_-731882986`: @Composable () -> Unit = {
        Text(
          text = stringResource(Res.string.widget_reset_appearance_confirm),
          style = MaterialTheme.typography.bodyLarge,
          color = interfaceStyleColors().foreground
        )
    }

    /** Backing field for lambda-1306352030 in WidgetSettingsScreen.kt. */
    private
    val `lambda_-1306352030`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.widget_appearance_and_preview))
    }

    /** Accessor for lambda-1880371281 in WidgetSettingsScreen.kt. */
    val lambda_1880371281: @Composable () -> Unit
      /**
       * JvmName sets the getter name that JVM callers see, including the module suffix.
       */
      @JvmName("getLambda\$_1880371281\$fenvovan_mp_shared")
      get() = `lambda_-1880371281`

    /** Accessor for lambda-490958713 in WidgetSettingsScreen.kt. */
    val lambda_490958713: @Composable RowScope.() -> Unit
      @JvmName("getLambda\$_490958713\$fenvovan_mp_shared")
      get() = `lambda_-490958713`

    /** Accessor for lambda-809458989 in WidgetSettingsScreen.kt. */
    val lambda_809458989: @Composable RowScope.() -> Unit
      @JvmName("getLambda\$_809458989\$fenvovan_mp_shared")
      get() = `lambda_-809458989`

    /** Accessor for lambda-731882986 in WidgetSettingsScreen.kt. */
    val lambda_731882986: @Composable () -> Unit
      @JvmName("getLambda\$_731882986\$fenvovan_mp_shared")
      get() = `lambda_-731882986`

    /** Accessor for lambda-1306352030 in WidgetSettingsScreen.kt. */
    val lambda_1306352030: @Composable RowScope.() -> Unit
      @JvmName("getLambda\$_1306352030\$fenvovan_mp_shared")
      get() = `lambda_-1306352030`
}
