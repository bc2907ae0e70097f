package ua.fenvovan.mp.feature.module.composite

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.InstalledModule
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_editor_create_title
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_editor_edit_title

// Lays out the composite module editor dialog: a header with the title and the reorderable module list below it.
@Composable
private fun CompositeBibleModuleEditorScreen(
    hostSize: IntSize,
    editor: CompositeBibleModuleEditorState,
    physicalModules: List<InstalledModule>,
    profilePrefs: ProfilePrefs,
    bookInfos: List<BookSetBookInfo>,
    onEvent: (CompositeBibleModulesUiEvent) -> Unit,
) {
    // Colors are read once here and passed to the header.
    val colors = interfaceStyleColors()
    // The list state is remembered, so scroll position survives recomposition; it and the reorder
    // state are handed to the content together.
    val listState = rememberLazyListState()
    val reorderListState = rememberVerticalReorderListState()
    val density = LocalDensity.current
    val spacingPx = with(density) { UiDimensions.spaceSm.toPx() }
    // The minimum touch target size in pixels is passed as the fallback row height, and the small
    // spacing is converted with the same density, so both are in pixels.
    val fallbackRowHeightPx = with(density) { UiDimensions.minimumTouchTargetSize.toPx() }
    // A blank original abbreviation means a new module is being created
    val title = if (editor.originalAbbreviation.isNullOrBlank()) {
        stringResource(Res.string.composite_bible_modules_editor_create_title)
    } else {
        stringResource(Res.string.composite_bible_modules_editor_edit_title)
    }
    // Cancelling the dialog sends CancelEditor through onEvent, the same callback the header and
    // content use.
    TaskDialogScaffold(
        onCancel = { onEvent(CompositeBibleModulesUiEvent.CancelEditor) },
        contentPadding = dialogListBodyPadding(),
        header = {
            CompositeBibleModuleEditorHeader(
                title,
                onEvent,
                editor,
                physicalModules,
                colors
            )
        },
        content = {
            CompositeBibleModuleEditorContent(
                editor,
                onEvent,
                reorderListState,
                listState,
                physicalModules,
                profilePrefs,
                bookInfos,
                fallbackRowHeightPx,
                spacingPx,
                this
            )
        },
        hostSize = hostSize,
    )
}
