/*
 * Shared workspace limits: minimum window size in pixels, per-kind window caps, tiling tolerances
 * and gap fractions, plus a tile-gap resolver and whole-area bounds.
 */
package ua.fenvovan.mp.workspace.model

internal const val WorkspaceMinWindowWidthPx = 280f
internal const val WorkspaceMinWindowHeightPx = 240f
internal const val WorkspaceMaxBibleWindows = 8
internal const val WorkspaceMaxCommentaryWindows = 8
internal const val WorkspaceMaxDictionaryWindows = 8
internal const val WorkspaceMaxLexiconWindows = 8
internal const val WorkspaceMaxNoteWindows = 4
internal const val WorkspaceTileGapTolerance = 0.04f
internal const val WorkspaceTileEdgeTolerance = 0.001f
internal const val WorkspaceMinTiledWindowFraction = 0.18f
internal const val WorkspaceHorizontalTileGapFraction = 0.005333f
internal const val WorkspaceVerticalTileGapFraction = 0.006667f
/**
 * resolvedTileGapPx returns this value when it is given zero or a negative gap, so passing -1f
 * gives 2f.
 */
internal const val WorkspaceTileGapPx = 2f

// Falls back to the default gap when the given one is not positive.
internal fun resolvedTileGapPx(tileGapPx: Float): Float = tileGapPx.takeIf { it > 0f } ?: WorkspaceTileGapPx

/**
 * Spans the entire workspace, with the origin at fraction zero on both axes and full width and
 * height.
 */
internal val FullWorkspaceBounds: WorkspaceWindowBounds = WorkspaceWindowBounds(
    xFraction = 0f,
    yFraction = 0f,
    widthFraction = 1f,
    heightFraction = 1f,
)
