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
import ua.fenvovan.mp.feature.note.editor.NoteAlignToggle
import ua.fenvovan.mp.feature.note.editor.NoteFormatToggle

/**
 * Shared state + action callbacks for the note formatting toolbar.
 */
class NoteFormattingToolbarBridge {
    /**
     * These properties are Compose state, so writes recompose readers; the callback vars below are
     * plain fields and trigger no recomposition.
     */
    var visible: Boolean by mutableStateOf(false)
    /**
     * Starts from the default arrangement until another is assigned.
     */
    var arrangement: NoteFormattingControlButtonArrangement by mutableStateOf(
        NoteFormattingControlButtonIds.defaultArrangement(),
    )

    /** Inline styles active at the current selection. */
    var activeFormats: NoteInlineStyle by mutableStateOf(NoteInlineStyle())
    var activeParagraph: NoteParagraphStyle by mutableStateOf(NoteParagraphStyle())

    var showSystemSelectionMenu: Boolean by mutableStateOf(false)

    /** Fonts offered by the FONT dropdown. */
    var availableFonts: List<String> by mutableStateOf(StyleFontPresets.ALL)

    /**
     * Both lists start empty, so anything built from them offers no colors until set.
     */
    var underlineColors: List<DayNightColor> by mutableStateOf(emptyList())
    var annotationCategoryColors: List<DayNightColor> by mutableStateOf(emptyList())

    /** Whether night mode colors are in use. */
    var useNightMode: Boolean by mutableStateOf(false)

    /** Base font size of notes, in dp. */
    var notesBaseFontSizeDp: Float by mutableStateOf(16f)

    var popupAnchorPosition: InterfaceDropdownAnchorPosition by mutableStateOf(
        InterfaceDropdownAnchorPosition.BELOW,
    )

    // ── Action callbacks ──────────────────────────────────────────────────

    var onToggleFormat: (NoteFormatToggle) -> Unit = {}
    /**
     * Every callback defaults to a no-op, so toolbar actions do nothing until an owner assigns
     * them.
     */
    var onToggleAlign: (NoteAlignToggle) -> Unit = {}
    var onToggleList: (NoteListKind) -> Unit = {}
    var onApplyFontFamily: (String) -> Unit = {}
    /**
     * Size is in px, while notesBaseFontSizeDp is in dp.
     */
    var onApplyFontSizePx: (Int) -> Unit = {}
    var onApplyFontColor: (Int) -> Unit = {}
    var onApplyBackgroundColor: (Int) -> Unit = {}
    var onClearFormatting: () -> Unit = {}
    var onToggleSystemSelectionMenu: () -> Unit = {}
    var onConfigure: () -> Unit = {}
}
