/*
 * Holds the formatting toolbar's inputs as Compose snapshot state, plus plain callback fields that
 * the toolbar's actions call. The editor calls update with its current NoteEditorState, which
 * recomputes the active styles and rebinds each editing callback to run that state's edit and pass
 * the result to onApply. NoteFormattingToolbarFromBridge reads the state fields and hands the
 * toolbar remembered wrappers that look up the bridge's current callback on each call. As a
 * result, rebinding callbacks needs no new lambdas, and clear swaps every callback for a no-op.
 */
package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle
import ua.fenvovan.mp.domain.note.html.NoteListKind
import ua.fenvovan.mp.domain.note.html.NoteParagraphStyle
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonIds
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.domain.style.StyleFontPresets
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.note.editor.NoteAlignToggle
import ua.fenvovan.mp.feature.note.editor.NoteEditorState
import ua.fenvovan.mp.feature.note.editor.NoteFormatToggle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Shared state + action callbacks for the note formatting toolbar.
 */
class NoteFormattingToolbarBridge {
    /**
     * Set by update and reset to false by clear; NoteFormattingToolbarFromBridge never reads it,
     * so showing or hiding the toolbar is left to whoever observes this field.
     */
    var visible: Boolean by mutableStateOf(false)

    /**
     * Holds the default arrangement until the first update replaces it.
     */
    var arrangement: NoteFormattingControlButtonArrangement by mutableStateOf(
        NoteFormattingControlButtonIds.defaultArrangement(),
    )

    /** Inline styles active at the current selection. */
    var activeFormats: NoteInlineStyle by mutableStateOf(NoteInlineStyle())

    /**
     * Paragraph style at the selection, recomputed from the editor state on every update.
     */
    var activeParagraph: NoteParagraphStyle by mutableStateOf(NoteParagraphStyle())

    /**
     * Only changes when the caller runs update again; onToggleSystemSelectionMenu does not flip it
     * here.
     */
    var showSystemSelectionMenu: Boolean by mutableStateOf(false)

    /** Fonts offered by the FONT dropdown. */
    var availableFonts: List<String> by mutableStateOf(StyleFontPresets.ALL)

    /**
     * Empty until update copies the list from appearanceStyle.bible.
     */
    var underlineColors: List<DayNightColor> by mutableStateOf(emptyList())

    /**
     * Like underlineColors, empty until update fills it from appearanceStyle.bible.
     */
    var annotationCategoryColors: List<DayNightColor> by mutableStateOf(emptyList())

    /** Whether night mode colors are in use. */
    var useNightMode: Boolean by mutableStateOf(false)

    /** Base font size of notes, in dp. */
    var notesBaseFontSizeDp: Float by mutableStateOf(16f)

    /**
     * BELOW until update passes another position.
     */
    var popupAnchorPosition: InterfaceDropdownAnchorPosition by mutableStateOf(
        InterfaceDropdownAnchorPosition.BELOW,
    )

    // ── Action callbacks ──────────────────────────────────────────────────

    var onToggleFormat: (NoteFormatToggle) -> Unit = {}

    /**
     * The callbacks are plain vars, not snapshot state, so reassigning them triggers no
     * recomposition; the remembered wrappers pick up the new value when they are next invoked.
     */
    var onToggleAlign: (NoteAlignToggle) -> Unit = {}

    var onToggleList: (NoteListKind) -> Unit = {}

    /**
     * A null argument goes through unchanged to applyFontFamily.
     */
    var onApplyFontFamily: (String?) -> Unit = {}

    /**
     * As with the font family, null passes straight to applyFontSizePx.
     */
    var onApplyFontSizePx: (Int?) -> Unit = {}

    var onApplyFontColor: (Int?) -> Unit = {}

    /**
     * Routed to applyBackground on the editor state.
     */
    var onApplyBackgroundColor: (Int?) -> Unit = {}

    /**
     * Clears formatting only through clearFormattingOnSelection on the captured editor state.
     */
    var onClearFormatting: () -> Unit = {}

    /**
     * Supplied directly by the caller in update and never routed through onApply.
     */
    var onToggleSystemSelectionMenu: () -> Unit = {}

    var onConfigure: () -> Unit = {}

    /**
     * Takes the editor's current inputs; every action applies to [editorState] and hands the
     * result to [onApply].
     */
    fun update(
        visible: Boolean,
        arrangement: NoteFormattingControlButtonArrangement,
        showSystemSelectionMenu: Boolean,
        availableFonts: List<String>,
        appearanceStyle: AppearanceStyle,
        useNightMode: Boolean,
        baseFontSizeDp: Float,
        anchorPosition: InterfaceDropdownAnchorPosition,
        onToggleSystemSelectionMenu: () -> Unit,
        onConfigure: () -> Unit,
        editorState: NoteEditorState,
        onApply: (NoteEditorState) -> Unit,
    ) {
        this.visible = visible
        this.arrangement = arrangement
        // Read from the editorState passed in now, so the highlighted styles match the state the
        // new callbacks will edit.
        activeFormats = editorState.activeFormats()
        activeParagraph = editorState.activeParagraphStyle()
        this.showSystemSelectionMenu = showSystemSelectionMenu
        this.availableFonts = availableFonts
        underlineColors = appearanceStyle.bible.underlineColors
        annotationCategoryColors = appearanceStyle.bible.annotationCategoryColors
        this.useNightMode = useNightMode
        notesBaseFontSizeDp = baseFontSizeDp
        popupAnchorPosition = anchorPosition
        // Each closure captures this editorState and onApply, so a tap edits the state from the
        // latest update until update runs again with the new state.
        onToggleFormat = { onApply(editorState.toggleFormat(it)) }
        onToggleAlign = { onApply(editorState.toggleAlign(it)) }
        onToggleList = { onApply(editorState.toggleList(it)) }
        onApplyFontFamily = { onApply(editorState.applyFontFamily(it)) }
        onApplyFontSizePx = { onApply(editorState.applyFontSizePx(it)) }
        onApplyFontColor = { onApply(editorState.applyColor(it)) }
        onApplyBackgroundColor = { onApply(editorState.applyBackground(it)) }
        // Clearing formatting also returns a new state through onApply, just like the toggles.
        onClearFormatting = { onApply(editorState.clearFormattingOnSelection()) }
        // Both menu and configure callbacks are stored as given, with no editor state involved.
        this.onToggleSystemSelectionMenu = onToggleSystemSelectionMenu
        this.onConfigure = onConfigure
    }

    /** Hides the toolbar and drops the editor's callbacks. */
    fun clear() {
        // Only visibility and callbacks are reset; styles, fonts and colors keep their last values
        // until the next update overwrites them.
        visible = false
        // Replacing the closures releases the captured editorState and onApply and turns toolbar
        // taps into no-ops.
        onToggleFormat = {}
        onToggleAlign = {}
        onToggleList = {}
        onApplyFontFamily = {}
        onApplyFontSizePx = {}
        onApplyFontColor = {}
        onApplyBackgroundColor = {}
        onClearFormatting = {}
        onToggleSystemSelectionMenu = {}
        onConfigure = {}
    }
}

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
