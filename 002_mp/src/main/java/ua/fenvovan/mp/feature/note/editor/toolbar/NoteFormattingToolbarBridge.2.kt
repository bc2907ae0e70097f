package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle
import ua.fenvovan.mp.domain.note.html.NoteListKind
import ua.fenvovan.mp.domain.note.html.NoteParagraphStyle
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.feature.note.editor.NoteAlignToggle
import ua.fenvovan.mp.feature.note.editor.NoteFormatToggle

/**
 * Shared seam between the note editor and the note formatting control panel.
 *
 * Carries both the visual state and the action callbacks needed to render
 * the whole control panel from one call.
 */
public data class NoteFormattingToolbarBridge(
    val arrangement: NoteFormattingControlButtonArrangement,
    val activeFormats: NoteInlineStyle,
    val activeParagraph: NoteParagraphStyle?,
    val showSystemSelectionMenu: Boolean,
    val availableFonts: List<String>,
    val underlineColors: List<Int>,
    val annotationCategoryColors: List<UserAnnotationCategoryColor>,
    val useNightMode: Boolean,
    val notesBaseFontSizeDp: Float,
    val popupAnchorPosition: InterfaceDropdownAnchorPosition,
    val onToggleFormat: (NoteFormatToggle) -> Unit,
    val onToggleAlign: (NoteAlignToggle) -> Unit,
    val onToggleList: (NoteListKind) -> Unit,
    val onApplyFontFamily: (String?) -> Unit,
    val onApplyFontSizePx: (Int?) -> Unit,
    val onApplyFontColor: (Int?) -> Unit,
    val onApplyBackgroundColor: (Int?) -> Unit,
    val onClearFormatting: () -> Unit,
    val onToggleSystemSelectionMenu: () -> Unit,
    val onConfigure: () -> Unit,
)

/** Renders the note formatting toolbar from the state and callbacks of [bridge]. */
@Composable
public fun NoteFormattingToolbarFromBridge(
    bridge: NoteFormattingToolbarBridge,
    modifier: Modifier = Modifier,
) {
    // Callbacks are remembered per bridge so the toolbar receives stable lambdas.
    NoteFormattingToolbar(
        arrangement = bridge.arrangement,
        activeFormats = bridge.activeFormats,
        activeParagraph = bridge.activeParagraph,
        showSystemSelectionMenu = bridge.showSystemSelectionMenu,
        availableFonts = bridge.availableFonts,
        underlineColors = bridge.underlineColors,
        annotationCategoryColors = bridge.annotationCategoryColors,
        useNightMode = bridge.useNightMode,
        notesBaseFontSizeDp = bridge.notesBaseFontSizeDp,
        popupAnchorPosition = bridge.popupAnchorPosition,
        modifier = modifier,
        onToggleFormat = remember(bridge) { { it: NoteFormatToggle -> bridge.onToggleFormat(it) } },
        onToggleAlign = remember(bridge) { { it: NoteAlignToggle -> bridge.onToggleAlign(it) } },
        onToggleList = remember(bridge) { { it: NoteListKind -> bridge.onToggleList(it) } },
        onApplyFontFamily = remember(bridge) { { it: String? -> bridge.onApplyFontFamily(it) } },
        onApplyFontSizePx = remember(bridge) { { it: Int? -> bridge.onApplyFontSizePx(it) } },
        onApplyFontColor = remember(bridge) { { it: Int? -> bridge.onApplyFontColor(it) } },
        onApplyBackgroundColor = remember(bridge) { { it: Int? -> bridge.onApplyBackgroundColor(it) } },
        onClearFormatting = remember(bridge) { { bridge.onClearFormatting() } },
        onToggleSystemSelectionMenu = remember(bridge) { { bridge.onToggleSystemSelectionMenu() } },
        onConfigure = remember(bridge) { { bridge.onConfigure() } },
    )
}
