/*
 * Material buttons restyled with the interface palette. The four button composables share one
 * rounded shape and differ in which colour pair they read from interfaceStyleColors and whether
 * they draw a filled container. Every disabled colour is the enabled one passed through
 * withDisabledAlpha. Three of them take the label either as text or as content. The default
 * content only invokes text, so passing content leaves text unused, and passing neither gives an
 * empty button.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.withDisabledAlpha

/**
 * Shared by all four buttons here. The text fields use the same cornerRadiusSm radius.
 */
private val ActionButtonShape = RoundedCornerShape(UiDimensions.cornerRadiusSm)

/**
 * Filled confirm button in the primary action colors. The label goes either in [content] or
 * in [text].
 */
@Composable
fun PrimaryActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = { text?.invoke() },
) {
    val colors = interfaceStyleColors()
    // Both enabled and disabled colours are set, so a disabled button keeps its primary hue at
    // reduced alpha rather than the Material defaults.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = ActionButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primaryActionBackground,
            contentColor = colors.primaryActionForeground,
            disabledContainerColor = colors.primaryActionBackground.withDisabledAlpha(),
            disabledContentColor = colors.primaryActionForeground.withDisabledAlpha(),
        ),
        content = content,
    )
}

/**
 * Text-only button in the secondary action color, for cancel and other side actions.
 */
@Composable
fun SecondaryActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = { text?.invoke() },
) {
    val colors = interfaceStyleColors()
    // TextButton draws no filled container, so only content colours are given and the label sits
    // directly on the surrounding background.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = ActionButtonShape,
        colors = ButtonDefaults.textButtonColors(
            contentColor = colors.secondaryActionForeground,
            disabledContentColor = colors.secondaryActionForeground.withDisabledAlpha(),
        ),
        content = content,
    )
}

/**
 * Filled button in the destructive action colors, for delete and discard.
 */
@Composable
fun DestructiveActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    text: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = { text?.invoke() },
) {
    val colors = interfaceStyleColors()
    // Built the same way as the primary button but with the destructive pair.
    // destructiveActionColor reuses this background as a text colour.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = ActionButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.destructiveActionBackground,
            contentColor = colors.destructiveActionForeground,
            disabledContainerColor = colors.destructiveActionBackground.withDisabledAlpha(),
            disabledContentColor = colors.destructiveActionForeground.withDisabledAlpha(),
        ),
        content = content,
    )
}

/**
 * Color of a destructive action shown as text or icon on the panel (menus, overflow lists).
 */
@Composable
fun destructiveActionColor(): Color = interfaceStyleColors().destructiveActionBackground

/**
 * Plain text button in the hyperlink color, for inline actions inside a dialog body.
 */
@Composable
fun FenvoVanTextActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = interfaceStyleColors()
    // Uses the hyperlink colour and has no text parameter, so content must be given.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = ActionButtonShape,
        colors = ButtonDefaults.textButtonColors(
            contentColor = colors.hyperlink,
            disabledContentColor = colors.hyperlink.withDisabledAlpha(),
        ),
        content = content,
    )
}
