/*
 * Maps the shared cancel, delete, edit and name labels of the sharing dialogs to Compose resource
 * strings that are resolved at composition time.
 */
package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.common_edit
import ua.fenvovan.mp.shared.generated.resources.dialog_delete
import ua.fenvovan.mp.shared.generated.resources.module_selection_set_name

/** Common labels of the sharing set dialogs and menu. */
enum class LocalizedCommonString(val resource: StringResource) {
    CANCEL(Res.string.common_cancel),
    DELETE(Res.string.dialog_delete),
    EDIT(Res.string.common_edit),
    NAME(Res.string.module_selection_set_name),
}

/**
 * Resolved with stringResource, so it can only be called from a composable and follows the current
 * resource locale.
 */
@Composable
fun localizedCommonString(string: LocalizedCommonString): String = stringResource(string.resource)
