/*
 * Holds four ready-made radio-option labels for the workspace settings entry, each a composable
 * lambda stored once in a singleton object so every caller reuses the same instance. Each label
 * resolves a title and a detail string at composition time, so the text follows the current
 * resource locale. It hands both strings to VersificationRadioLabel.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_order_of_books_eastern
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_order_of_books_eastern_ancillary
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_keep_combined
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_keep_combined_detail
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_same_for_all
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_same_for_all_detail
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_split_combined
import ua.fenvovan.mp.shared.generated.resources.workspace_settings_versification_split_combined_detail

internal object ComposableSingletonsSettingsEntryContent {

	/**
	 * The keep-combined versification choice. Its title and detail are passed in that order.
	 */
	val versificationKeepCombinedLabel: @Composable (() -> Unit) =
		{
			VersificationRadioLabel(stringResource(Res.string.workspace_settings_versification_keep_combined), stringResource(Res.string.workspace_settings_versification_keep_combined_detail))
		}

	/**
	 * The split-combined versification choice. It has the same title-then-detail shape as the
	 * other labels.
	 */
	val versificationSplitCombinedLabel: @Composable (() -> Unit) =
		{
			VersificationRadioLabel(stringResource(Res.string.workspace_settings_versification_split_combined), stringResource(Res.string.workspace_settings_versification_split_combined_detail))
		}

	/**
	 * The same-for-all versification choice.
	 */
	val versificationSameForAllLabel: @Composable (() -> Unit) =
		{
			VersificationRadioLabel(stringResource(Res.string.workspace_settings_versification_same_for_all), stringResource(Res.string.workspace_settings_versification_same_for_all_detail))
		}

	/**
	 * The eastern book-order option also goes through VersificationRadioLabel. Its second string
	 * is the ancillary text rather than a detail resource.
	 */
	val orderOfBooksEasternLabel: @Composable (() -> Unit) =
		{
			VersificationRadioLabel(stringResource(Res.string.workspace_settings_order_of_books_eastern), stringResource(Res.string.workspace_settings_order_of_books_eastern_ancillary))
		}

}
