/*
 * Holds four ready-made composable labels for radio options. Each label resolves a title and a
 * detail string from resources and passes them, title first, to VersificationRadioLabel. None of
 * the lambdas captures any value, so each field is one fixed instance that can be handed to an
 * option slot as it is. The strings are looked up only when a lambda runs inside composition,
 * because stringResource is itself composable, and not when the object is loaded.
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

/** Shared radio button labels used by the settings entry content. */
internal object `ComposableSingletons$SettingsEntryContentKt` {
    /**
     * The title and detail come from the keep_combined versification strings, in that order.
     */
    internal val `lambda$1964344161`: @Composable () -> Unit =
        {
            VersificationRadioLabel(
                stringResource(
                    Res.string.workspace_settings_versification_keep_combined
                ),
                stringResource(
                    Res.string.workspace_settings_versification_keep_combined_detail
                ),
            )
        }

    /**
     * This label has the same shape as the keep_combined one but uses the split_combined title and
     * detail strings.
     */
    internal val `lambda$_916314728`: @Composable () -> Unit =
        {
            VersificationRadioLabel(
                stringResource(
                    Res.string.workspace_settings_versification_split_combined
                ),
                stringResource(
                    Res.string.workspace_settings_versification_split_combined_detail
                ),
            )
        }

    /**
     * This label uses the same_for_all title and detail strings and keeps the title-then-detail
     * argument order of the other labels.
     */
    internal val `lambda$1296101209`: @Composable () -> Unit =
        {
            VersificationRadioLabel(
                stringResource(
                    Res.string.workspace_settings_versification_same_for_all
                ),
                stringResource(
                    Res.string.workspace_settings_versification_same_for_all_detail
                ),
            )
        }

    /**
     * This label reuses VersificationRadioLabel for an order-of-books option. Its second line is
     * the eastern_ancillary string rather than a _detail string.
     */
    internal val `lambda$_844096861`: @Composable () -> Unit =
        {
            VersificationRadioLabel(
                stringResource(
                    Res.string.workspace_settings_order_of_books_eastern
                ),
                stringResource(
                    Res.string.workspace_settings_order_of_books_eastern_ancillary
                ),
            )
        }
}
