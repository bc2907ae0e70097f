/*
 * Builds alternative versions of the app's vector icons by copying existing ImageVectors.
 * activeVariant looks an icon up by name in a table that is built once when the object
 * initializes: thirteen entries pair a base with a new path passed to materialSymbolsIcon, and
 * three rebuild the base with wider strokes. windowBadgeVariant makes four "open window" icons by
 * clipping away a base icon's lower-right corner and drawing a framed rectangle there. Both
 * rebuilders copy the source group tree node by node into a fresh ImageVector.Builder, and each
 * addGroup must be matched by a clearGroup in the same order.
 */
package ua.fenvovan.mp.common.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object FenvoVanIcons {
    /**
     * Matching is by ImageVector.name alone, so any icon with a base entry's name gets that
     * variant, and icons with no entry are returned as they are.
     */
    fun activeVariant(icon: ImageVector): ImageVector = activeVariantsByName[icon.name] ?: icon

    /**
     * Keys are the base icon names. toMap keeps the last pair on a duplicate key, so two bases
     * with the same name would both resolve to the later entry.
     */
    private val activeVariantsByName = listOf(
        weight600Variant(FenvoVanIcons.Home, activeHomePath),
        weight600Variant(FenvoVanIcons.History, activeHistoryPath),
        weight600Variant(FenvoVanIcons.Bookmarks, activeBookmarksPath),
        weight600Variant(FenvoVanIcons.Library, activeLibraryPath),
        weight600Variant(FenvoVanIcons.OpenBook, activeOpenBookPath),
        weight600Variant(FenvoVanIcons.Settings, activeSettingsPath),
        weight600Variant(FenvoVanIcons.Bible, activeBiblePath),
        weight600Variant(FenvoVanIcons.Search, activeSearchPath),
        weight600Variant(FenvoVanIcons.Refresh, activeRefreshPath),
        weight600Variant(FenvoVanIcons.OpenInNew, activeOpenInNewPath),
        weight600Variant(FenvoVanIcons.MoreHoriz, activeMoreHorizPath),
        weight600Variant(FenvoVanIcons.NightMode, activeNightModePath),
        weight600Variant(FenvoVanIcons.Folder, activeFolderPath),
        thickenedVariant(FenvoVanIcons.SelectAll),
        thickenedVariant(FenvoVanIcons.Note),
        thickenedVariant(FenvoVanIcons.MenuBook),
    ).toMap()

    /**
     * Only the base's name and autoMirror are carried over. The size and viewport come from
     * whatever materialSymbolsIcon builds from pathData.
     */
    private fun weight600Variant(base: ImageVector, pathData: String): Pair<String, ImageVector> =
        base.name to materialSymbolsIcon(
            name = "${base.name}Active",
            pathData = pathData,
            autoMirror = base.autoMirror,
        )

    /**
     * Copies the base tree and widens every path's stroke by outlineWidth, so shapes grow by half
     * that width on each side. For example, a 24-unit viewport gives 0.5 units, and a 960-unit
     * viewport gives 960 / 24 * 0.5 = 20 units.
     */
    private fun thickenedVariant(base: ImageVector): Pair<String, ImageVector> {
        val builder = ImageVector.Builder(
            name = "${base.name}Active",
            defaultWidth = base.defaultWidth,
            defaultHeight = base.defaultHeight,
            viewportWidth = base.viewportWidth,
            viewportHeight = base.viewportHeight,
            autoMirror = base.autoMirror,
        )
        // Extra outline of half a unit on a 24-unit viewport, scaled to the icon's viewport.
        val outlineWidth = base.viewportWidth / 24f * 0.5f
        // Walks the children of the given group. Each child group is reopened with its own
        // transform and clip and then recursed into. clearGroup must come after the recursion so
        // that later siblings land at the right depth.
        fun addNodes(source: VectorGroup) {
            source.forEach { node ->
                when (node) {
                    is VectorGroup -> {
                        builder.addGroup(
                            name = node.name,
                            rotate = node.rotation,
                            pivotX = node.pivotX,
                            pivotY = node.pivotY,
                            scaleX = node.scaleX,
                            scaleY = node.scaleY,
                            translationX = node.translationX,
                            translationY = node.translationY,
                            clipPathData = node.clipPathData,
                        )
                        addNodes(node)
                        builder.clearGroup()
                    }
                    is VectorPath -> {
                        // A path without a stroke borrows its fill brush and alpha as the stroke,
                        // so the added outline matches the fill, and it gets a round join. If both
                        // fill and stroke are null, the stroke stays null and the path gains
                        // nothing.
                        val stroke = node.stroke != null
                        builder.addPath(
                            pathData = node.pathData,
                            pathFillType = node.pathFillType,
                            fill = node.fill,
                            fillAlpha = node.fillAlpha,
                            stroke = node.stroke ?: node.fill,
                            strokeAlpha = if (stroke) node.strokeAlpha else node.fillAlpha,
                            strokeLineWidth = node.strokeLineWidth + outlineWidth,
                            strokeLineCap = node.strokeLineCap,
                            strokeLineJoin = if (stroke) node.strokeLineJoin else StrokeJoin.Round,
                            strokeLineMiter = node.strokeLineMiter,
                        )
                    }
                }
            }
        }
        // Only the root's children are copied, not the root group's own transform or clip.
        addNodes(base.root)
        return base.name to builder.build()
    }

    val openBibleWindow: ImageVector = windowBadgeVariant(
        name = "OpenBibleWindow",
        base = Bible,
    )

    val openCommentaryWindow: ImageVector = windowBadgeVariant(
        name = "OpenCommentaryWindow",
        base = OpenBook,
    )

    val openDictionaryWindow: ImageVector = windowBadgeVariant(
        name = "OpenDictionaryWindow",
        base = Library,
    )

    val openNoteWindow: ImageVector = windowBadgeVariant(
        name = "OpenNoteWindow",
        base = Note,
    )

    /**
     * The result is always 24dp on a 24-unit viewport, whatever the base's size. autoMirror is
     * left at the builder default.
     */
    private fun windowBadgeVariant(
        name: String,
        base: ImageVector,
    ): ImageVector {
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Clips the lower-right corner out of the base icon to make room for the badge.
        val badgePath = addPathNodes("M0,0H24V24H0Z M12.5,13V24H24V13Z")
        // The inner rectangle from (12.5,13) to (24,24) is wound against the outer square, so it
        // stays a hole under either fill rule. This leaves an 11.5 by 11 cut-out.
        builder.addGroup(
            clipPathData = badgePath,
        )
        // Scales about the origin to map the base viewport onto 24 units. For example, a 960-unit
        // viewport gives a scale of 0.025, so point 960 lands on 24. Because this group sits
        // inside the clip group, the clip is applied in 24-unit space.
        builder.addGroup(
            scaleX = 24f / base.viewportWidth,
            scaleY = 24f / base.viewportHeight,
        )
        fun addNodes(source: VectorGroup) {
            source.forEach { node ->
                when (node) {
                    is VectorGroup -> {
                        builder.addGroup(
                            name = node.name,
                            rotate = node.rotation,
                            pivotX = node.pivotX,
                            pivotY = node.pivotY,
                            scaleX = node.scaleX,
                            scaleY = node.scaleY,
                            translationX = node.translationX,
                            translationY = node.translationY,
                            clipPathData = node.clipPathData,
                        )
                        addNodes(node)
                        builder.clearGroup()
                    }
                    is VectorPath -> {
                        // Paths are copied with their stroke unchanged, unlike in
                        // thickenedVariant.
                        builder.addPath(
                            pathData = node.pathData,
                            pathFillType = node.pathFillType,
                            fill = node.fill,
                            fillAlpha = node.fillAlpha,
                            stroke = node.stroke,
                            strokeAlpha = node.strokeAlpha,
                            strokeLineWidth = node.strokeLineWidth,
                            strokeLineCap = node.strokeLineCap,
                            strokeLineJoin = node.strokeLineJoin,
                            strokeLineMiter = node.strokeLineMiter,
                        )
                    }
                }
            }
        }
        addNodes(base.root)
        // The two clearGroup calls close the scale group and then the clip group. As a result, the
        // badge is drawn unscaled and unclipped.
        builder.clearGroup()
        builder.clearGroup()
        // Draws a 9 by 8 frame from (14,14.5) to (23,22.5). Its inner rectangle is wound the other
        // way, leaving 1.5-unit left, right and bottom sides and a 2.5-unit top bar. The frame
        // sits 1.5 units inside the cut-out's left and top edges.
        val chevronPath = addPathNodes("M14,14.5H23V22.5H14Z M15.5,17V21H21.5V17Z")
        builder.addPath(
            pathData = chevronPath,
            fill = SolidColor(Color.Black),
        )
        return builder.build()
    }

    // Crescent moon, mirrored horizontally around the icon centre.
    private fun ImageVector.Builder.addMirroredNightModeMoon() {
        // Flips x about 12, so each x becomes 24 − x; for example, the leftmost point at 2.1 ends
        // up at 21.9. The coordinates assume a 24-unit viewport.
        addGroup(
            pivotX = 12f,
            pivotY = 12f,
            scaleX = -1f,
        )
        // Starts at the bottom (12.1,22) and sweeps the outer arc up to the tip at (7.5,3.15). It
        // then curves the inner edge back through (16.2,15.15) and closes at the start.
        val moonPath = PathBuilder().apply {
            moveTo(12.1f, 22f)
            curveTo(6.6f, 22f, 2.1f, 17.5f, 2.1f, 12f)
            curveTo(2.1f, 8.15f, 4.3f, 4.8f, 7.5f, 3.15f)
            curveTo(7.2f, 4.1f, 7.05f, 5.05f, 7.05f, 6f)
            curveTo(7.05f, 11.05f, 11.15f, 15.15f, 16.2f, 15.15f)
            curveTo(17.15f, 15.15f, 18.1f, 15f, 19f, 14.7f)
            curveTo(17.45f, 18.95f, 14.7f, 22f, 12.1f, 22f)
            close()
        }.nodes
        addPath(
            pathData = moonPath,
            fill = SolidColor(Color.Black),
        )
        // Closes the mirror group, so the builder returns to the group depth it had on entry.
        clearGroup()
    }

}
