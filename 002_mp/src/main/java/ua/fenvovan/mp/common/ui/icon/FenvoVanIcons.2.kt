package ua.fenvovan.mp.common.ui.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object FenvoVanIcons {
    val dragHandle: ImageVector
    val subheadings: ImageVector
    val dropdown: ImageVector
    val randomVerse: ImageVector
    val edit: ImageVector
    val cached: ImageVector
    val restart: ImageVector
    val resetSettings: ImageVector
    val remove: ImageVector
    val skipPrevious: ImageVector
    val originalArrowLeft: ImageVector
    val skipNext: ImageVector
    val originalArrowRight: ImageVector
    val originalFastForward: ImageVector
    val originalUnfoldMore: ImageVector
    val nightMode: ImageVector
    val nightModeDot: ImageVector
    val moreVertical: ImageVector
    val stepOver: ImageVector
    val highlight: ImageVector
    val underline: ImageVector
    val inkEraser: ImageVector
    val comment: ImageVector
    val copy: ImageVector
    val copyAll: ImageVector
    val copyAllDot: ImageVector
    val arrowOutward: ImageVector
    val share: ImageVector
    val annotationAdd: ImageVector
    val adjust: ImageVector
    val locationOn: ImageVector
    val locationOnFilled: ImageVector
    val barChart: ImageVector
    val selectionMode: ImageVector
    val shuffle: ImageVector
    val play: ImageVector
    val laps: ImageVector
    val stop: ImageVector
    val refresh: ImageVector
    val errorAlert: ImageVector
    val dictionary: ImageVector
    val numbers: ImageVector
    val palette: ImageVector
    val paletteDot: ImageVector
    val paletteCheck: ImageVector
    val fileCopyDot: ImageVector
    val shareDot: ImageVector
    val tabUnselected: ImageVector
    val selectAll: ImageVector
    val commentary: ImageVector
    val playDot: ImageVector
    val shuffleAdd: ImageVector
    val originalShuffle: ImageVector
    val lexicon: ImageVector
    val reorder: ImageVector
    val expandMore: ImageVector
    val expandLess: ImageVector
    val home: ImageVector
    val expandAll: ImageVector
    val collapseAll: ImageVector
    val fullscreenExit: ImageVector
    val fullscreenExitHighContrast: ImageVector
    val widthFull: ImageVector
    val search: ImageVector
    val download: ImageVector
    val downloadDone: ImageVector
    val inkHighlighterOff: ImageVector
    val exclamation: ImageVector
    val lockOpen: ImageVector
    val fileOpen: ImageVector
    val folder: ImageVector
    val createNewFolder: ImageVector
    val arrowUpward: ImageVector
    val notes: ImageVector
    val html: ImageVector
    val driveFileMove: ImageVector
    val undo: ImageVector
    val redo: ImageVector
    val history: ImageVector
    val timer: ImageVector
    val editLine: ImageVector
    val sms: ImageVector
    val formatBold: ImageVector
    val formatItalic: ImageVector
    val formatStrikethrough: ImageVector
    val superscript: ImageVector
    val subscript: ImageVector
    val formatClear: ImageVector
    val formatColorText: ImageVector

    fun getFormatAlignLeft(): ImageVector = formatAlignLeft

    fun getFormatAlignCenter(): ImageVector = formatAlignCenter

    fun getFormatAlignRight(): ImageVector = formatAlignRight

    fun getOriginalLocationOn(): ImageVector = originalLocationOn

    fun getOriginalHearing(): ImageVector = originalHearing

    fun getOriginalEditAdd(): ImageVector = originalEditAdd

    fun getImageSearchRoller(): ImageVector = imageSearchRoller

    fun getOriginalInkEraser(): ImageVector = originalInkEraser

    fun getOriginalComment(): ImageVector = originalComment

    fun getDescription(): ImageVector = description

    fun getOriginalSyncUp(): ImageVector = originalSyncUp

    fun getOriginalSyncDown(): ImageVector = originalSyncDown

    fun getOriginalStarDot(): ImageVector = originalStarDot

    fun getOriginalItem(): ImageVector = originalItem

    fun getOriginalDns(): ImageVector = originalDns

    fun getOriginalReceipt(): ImageVector = originalReceipt

    /**
     * Builds a 24x24 icon from a filled shape, a stroked frame and the badge paths, each drawn in
     * the order added. An empty badgePathData yields only the shape and the frame.
     */
    private fun searchWithPageBadge(
        name: String,
        badgePathData: Array<String>,
        badgeFilled: Boolean
    ): ImageVector {
        // Path coordinates are in viewport units, so one unit is 1dp at the default size. At 48dp
        // everything scales by 2, including stroke widths.
        val iconBuilder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        )
        val strokeColor = SolidColor(Color.Black)
        // In viewport units, this is 1.5dp at 24dp and 3dp at 48dp. The frame and outlined badge
        // paths share it so their lines match.
        val badgeStrokeWidth = 1.5f
        // This is the only path filled without a stroke, so its edges come from the path data
        // alone.
        iconBuilder.addPath(
            pathData = addPathNodes(
                "M14.0073,3.2549c-3.6,0 -6.5,2.9 -6.5,6.5c0,1.6 0.6,3.1 1.6,4.2l-0.3,0.3h-0.8l-5,5l1.5,1.5l5,-5v-0.8l0.3,-0.3c0.7,0.65 1.55,1.05 2.45,1.2l0.15,-2.0c-1.7,-0.45 -2.9,-1.9 -2.9,-3.7c0,-2.45 1.85,-4.4 4.3,-4.4c0.75,0 1.4,0.3 1.85,0.85C16.5,4.3 15.2,3.2549 14.0073,3.2549z"
            ),
            fill = SolidColor(Color.Black)
        )
        // A transparent fill means only the outline is painted. Round caps and joins keep the
        // corners from showing sharp stroke ends.
        iconBuilder.addPath(
            pathData = addPathNodes(
                "M15.6,9h7a0.6,0.6 0,0,1 0.6,0.6v11.3a0.6,0.6 0,0,1 -0.6,0.6h-7a0.6,0.6 0,0,1 -0.6,-0.6v-11.3a0.6,0.6 0,0,1 0.6,-0.6z"
            ),
            fill = SolidColor(Color.Transparent),
            stroke = strokeColor,
            strokeLineWidth = badgeStrokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        )
        // Added after the frame, so the badge paths paint over it where they overlap.
        badgePathData.forEach { data ->
            if (badgeFilled) {
                iconBuilder.addPath(
                    pathData = addPathNodes(data),
                    fill = SolidColor(Color.Black)
                )
            } else {
                // Uses the same stroke settings as the frame so outlined badges match its line
                // weight and ends.
                iconBuilder.addPath(
                    pathData = addPathNodes(data),
                    fill = SolidColor(Color.Transparent),
                    stroke = strokeColor,
                    strokeLineWidth = badgeStrokeWidth,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round
                )
            }
        }
        // The result is a new ImageVector built on each call.
        return iconBuilder.build()
    }
}
