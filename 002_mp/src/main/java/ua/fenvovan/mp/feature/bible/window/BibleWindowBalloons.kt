package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorState

/**
 * The balloons one Bible window holds open: its remark editor and its footnote viewer. Null means
 * that balloon is closed.
 */
data class BibleWindowBalloons(
    val remarkEditor: BibleRemarkEditorState? = null,
    val footnoteViewer: BibleFootnoteViewerState? = null,
)
