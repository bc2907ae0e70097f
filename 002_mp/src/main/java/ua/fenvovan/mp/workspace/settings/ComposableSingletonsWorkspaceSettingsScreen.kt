/*
 * Supplies fixed lazy-list items for the workspace settings screen as singleton composable
 * lambdas. The LazyItemScope receiver lets each one be passed straight to a lazy list item.
 * Strings, theme typography and interface colours are all read at composition time, so a locale or
 * style change shows up on the next recomposition.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.settings_in_other_places
import ua.fenvovan.mp.shared.generated.resources.settings_touch_screen_heading

internal object ComposableSingletonsWorkspaceSettingsScreen {

	/**
	 * fillMaxWidth comes before the paddings, so the text spans the full row with its insets
	 * inside that width. The top padding of space2xl sets the heading apart from the items above
	 * it.
	 */
	val otherPlacesItem: @Composable (LazyItemScope.() -> Unit) =
		{
			Text(
				text = stringResource(Res.string.settings_in_other_places),
				modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = dialogHorizontalPadding())
					.padding(top = UiDimensions.space2xl),
				color = interfaceStyleColors().foreground,
				fontWeight = FontWeight.SemiBold,
				style = MaterialTheme.typography.titleMedium,
			)
		}

	/**
	 * The touch-screen section heading is drawn by SettingsSectionHeading from the resolved
	 * string.
	 */
	val touchScreenHeading: @Composable (LazyItemScope.() -> Unit) =
		{
			SettingsSectionHeading(stringResource(Res.string.settings_touch_screen_heading))
		}

	/**
	 * This item uses the same string, modifiers, colour and typography as otherPlacesItem, so both
	 * render identically.
	 */
	val otherPlacesItemAlt: @Composable (LazyItemScope.() -> Unit) =
		{
			Text(
				text = stringResource(Res.string.settings_in_other_places),
				modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = dialogHorizontalPadding())
					.padding(top = UiDimensions.space2xl),
				color = interfaceStyleColors().foreground,
				fontWeight = FontWeight.SemiBold,
				style = MaterialTheme.typography.titleMedium,
			)
		}

}
