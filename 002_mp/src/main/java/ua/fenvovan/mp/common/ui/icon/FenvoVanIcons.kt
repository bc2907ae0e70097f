/*
 * Builds the app's shared set of Jetpack Compose vector icons. Most properties point straight at
 * Material outlined icons, a few are drawn from SVG path data, and several are derived from other
 * icons in this set. Every value is fixed while the object initialises: first the property
 * initialisers at the top run, then the init block, and inside init the order matters because
 * derived icons read properties assigned earlier in it. Derivation walks an ImageVector's group
 * and path tree and copies it into a new ImageVector.Builder, either widening every path's stroke
 * or clipping the icon and adding a small badge. activeVariant then swaps an icon for its widened
 * copy, looked up by the icon's name.
 */
package ua.fenvovan.mp.common.ui.icon

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Abc
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Adjust
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowBackIosNew
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ArrowForwardIos
import androidx.compose.material.icons.outlined.ArrowLeft
import androidx.compose.material.icons.outlined.ArrowOutward
import androidx.compose.material.icons.outlined.ArrowRight
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.AutoAwesomeMosaic
import androidx.compose.material.icons.outlined.AutoFixNormal
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Beenhere
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Cached
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ColorLens
import androidx.compose.material.icons.outlined.Comment
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.CopyAll
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DownloadDone
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.East
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FastForward
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.FirstPage
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FormatAlignCenter
import androidx.compose.material.icons.outlined.FormatAlignLeft
import androidx.compose.material.icons.outlined.FormatAlignRight
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatClear
import androidx.compose.material.icons.outlined.FormatColorReset
import androidx.compose.material.icons.outlined.FormatColorText
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material.icons.outlined.FormatStrikethrough
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Html
import androidx.compose.material.icons.outlined.ImageSearch
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.InvertColors
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Label
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.ManageSearch
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.ModeNight
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.NewLabel
import androidx.compose.material.icons.outlined.North
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Numbers
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Plagiarism
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.PlaylistAddCheck
import androidx.compose.material.icons.outlined.PostAdd
import androidx.compose.material.icons.outlined.PriorityHigh
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Reorder
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SettingsBackupRestore
import androidx.compose.material.icons.outlined.SettingsSuggest
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ShortText
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material.icons.outlined.ShuffleOn
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material.icons.outlined.South
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.StayCurrentLandscape
import androidx.compose.material.icons.outlined.StayCurrentPortrait
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Subscript
import androidx.compose.material.icons.outlined.Superscript
import androidx.compose.material.icons.outlined.Tab
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.TextFormat
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Toc
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.UnfoldLess
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.West
import androidx.compose.material.icons.outlined.WidthFull
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath

/**
 * As a Kotlin object it has one instance, created on first access, so each icon below is built
 * once at that moment and the same ImageVector is handed to every caller afterwards.
 */
object FenvoVanIcons {
    /**
     * Property initialisers run in declaration order before the init block, so these four icons
     * already exist when init starts; each one is made by materialSymbolsIcon from a name and a
     * single path string.
     */
    val checkBold: ImageVector = materialSymbolsIcon(
        "FenvoVanCheckBold",
        "M382-208 122-468l90-90 170 170 366-366 90 90-456 456Z",
    )

    val check: ImageVector = materialSymbolsIcon(
        "FenvoVanCheck",
        "M378-246 154-470l43-43 181 181 384-384 43 43-427 427Z",
    )

    val receiptLong: ImageVector = materialSymbolsIcon(
        "FenvoVanReceiptLong",
        "M240-80q-50 0-85-35t-35-85v-120h120v-560l60 60 60-60 60 60 60-60 60 60 60-60 60 60 60-60 60 60 60-60v680q0 50-35 85t-85 35H240Zm480-80q17 0 28.5-11.5T760-200v-560H320v440h360v120q0 17 11.5 28.5T720-160ZM360-600v-80h240v80H360Zm0 120v-80h240v80H360Zm320-120q-17 0-28.5-11.5T640-640q0-17 11.5-28.5T680-680q17 0 28.5 11.5T720-640q0 17-11.5 28.5T680-600Zm0 120q-17 0-28.5-11.5T640-520q0-17 11.5-28.5T680-560q17 0 28.5 11.5T720-520q0 17-11.5 28.5T680-480ZM240-160h360v-80H200v40q0 17 11.5 28.5T240-160Zm-40 0v-80 80Z",
    )

    val openWith: ImageVector = materialSymbolsIcon(
        "FenvoVanOpenWith",
        "M480-80 310-250l57-57 73 73v-206H234l73 72-57 57L80-480l170-170 57 57-72 73h206v-206l-73 73-57-57L480-880l170 170-57 57-73-73v206h206l-73-73 57-57 170 170-170 170-57-57 73-73H554v206l73-73 57 57L480-80Z",
    )

    // Assigned in the init block.
    val bible: ImageVector

    /**
     * Internal, so only code in the same module can read it, unlike the public icons around it.
     */
    internal val originalBibleStar: ImageVector

    val menuAdaptiveLayout: ImageVector

    val menuPortraitOrientation: ImageVector

    val menuLandscapeOrientation: ImageVector

    val backspace: ImageVector

    val backspaceThin: ImageVector

    val grid: ImageVector

    val formatListBulleted: ImageVector

    val formatListNumbered: ImageVector

    val playlistAddCheck: ImageVector

    val tag: ImageVector

    val menuBookAbbreviations: ImageVector

    val menuCloudLogin: ImageVector

    val menuDictionarySearch: ImageVector

    val menuDictionaryArticleSearch: ImageVector

    val menuCommentarySearch: ImageVector

    val menuNotesSearch: ImageVector

    val menuExit: ImageVector

    val materialHistory: ImageVector

    val menuTipOnLongTouch: ImageVector

    val menuHelp: ImageVector

    val menuModules: ImageVector

    val menuImport: ImageVector

    val menuExport: ImageVector

    val menuReadingPlans: ImageVector

    val menuRemarks: ImageVector

    val menuScale: ImageVector

    val storageDot: ImageVector

    val menuSettings: ImageVector

    val menuSettingsAlert: ImageVector

    val menuTroubleshoot: ImageVector

    val info: ImageVector

    val close: ImageVector

    val clearField: ImageVector

    val chevronRight: ImageVector

    val chevronLeft: ImageVector

    val chevronRightBold: ImageVector

    val chevronLeftBold: ImageVector

    val arrowBack: ImageVector

    val originalArrowBackDot: ImageVector

    val originalArrowForwardDot: ImageVector

    val eventList: ImageVector

    val sideNavigation: ImageVector

    val beenhere: ImageVector

    val findInPage: ImageVector

    val matchCase: ImageVector

    val matchWord: ImageVector

    val firstPage: ImageVector

    val arrowLeftAlt: ImageVector

    val arrowRightAlt: ImageVector

    val arrowUpwardAlt: ImageVector

    val arrowDownwardAlt: ImageVector

    val southWest: ImageVector

    val regularExpression: ImageVector

    val bibleSearch: ImageVector

    val searchStrong: ImageVector

    val bibleSearchCancel: ImageVector

    val annotations: ImageVector

    val chevronDown: ImageVector

    val chevronUp: ImageVector

    val memorize: ImageVector

    val memorizeWordHiding: ImageVector

    val memorizeTextOrdering: ImageVector

    val memorizeFirstLetter: ImageVector

    val memorizeRecitation: ImageVector

    val tvOptionsEditChannels: ImageVector

    val delete: ImageVector

    val add: ImageVector

    val restore: ImageVector

    val profiles: ImageVector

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

    private val palettePathData: Array<String>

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

    val formatAlignLeft: ImageVector

    val formatAlignCenter: ImageVector

    val formatAlignRight: ImageVector

    val originalLocationOn: ImageVector

    val originalHearing: ImageVector

    val originalEditAdd: ImageVector

    val imageSearchRoller: ImageVector

    val originalInkEraser: ImageVector

    val originalComment: ImageVector

    val description: ImageVector

    val originalSyncUp: ImageVector

    val originalSyncDown: ImageVector

    val originalStarDot: ImageVector

    val originalItem: ImageVector

    val originalDns: ImageVector

    val originalReceipt: ImageVector

    private const val SEARCH_MAGNIFIER_TRUNCATED_FOR_PAGE_PATH =
        "M14.0073,3.2549c-3.6,0 -6.5,2.9 -6.5,6.5c0,1.6 0.6,3.1 1.6,4.2l-0.3,0.3h-0.8l-5,5l1.5,1.5l5,-5v-0.8l0.3,-0.3c0.7,0.65 1.55,1.05 2.45,1.2l0.15,-2.0c-1.7,-0.45 -2.9,-1.9 -2.9,-3.7c0,-2.450 1.85,-4.4 4.3,-4.4c0.75,0 1.4,0.3 1.85,0.85C16.5,4.3 15.2,3.2549 14.0073,3.2549z"

    /**
     * A public const, so the compiler copies this string into each caller; code compiled against
     * it keeps the old text until it is recompiled.
     */
    const val ANNOTATION_COMMENT_PRESENCE_OUTLINE_PATH =
        "M14,2H6c-1.1,0 -2,0.9 -2,2v16c0,1.1 0.9,2 2,2h12c1.1,0 2,-0.9 2,-2V8L14,2z"

    /**
     * Its coordinates are read in the 24-unit viewport that locationOn gives it in init, with no
     * group transform in between.
     */
    private const val LOCATION_ON_PATH =
        "M12,2C8.13,2 5,5.13 5,9c0,5.25 7,13 7,13s7,-7.75 7,-13c0,-3.87 -3.13,-7 -7,-7zM12,11.5c-1.38,0 -2.5,-1.12 -2.5,-2.5s1.12,-2.5 2.5,-2.5 2.5,1.12 2.5,2.5 -1.12,2.5 -2.5,2.5z"

    /**
     * Used as is in edit's 960-unit viewport, with no translation group around it.
     */
    private const val MATERIAL_EDIT_PATH =
        "M200,760L257,760L648,369L591,312L200,703L200,760ZM120,840L120,670L648,143Q660,132 674.5,126Q689,120 705,120Q721,120 736,126Q751,132 762,144L817,200Q829,211 834.5,226Q840,241 840,256Q840,272 834.5,286.5Q829,301 817,313L290,840L120,840ZM760,256L704,200L760,256ZM619,341L591,312L648,369L619,341Z"

    /**
     * Shared by fullscreenExit and fullscreenExitHighContrast, so any change here alters both
     * icons at once.
     */
    private const val FullscreenExitPathData =
        "M240-120v-120H120v-80h200v200h-80Zm400 0v-200h200v80H720v120h-80ZM120-640v-80h120v-120h80v200H120Zm520 0v-200h80v120h120v80H640Z"

    /**
     * Measured in viewport units, not pixels: at the 24 dp default size, 40 of the 960 units are
     * 40 × 24 / 960 = 1 dp of stroke. Because a stroke is centred on the path, half of that shows
     * outside the black shape as a 0.5 dp white rim.
     */
    private const val FullscreenExitHighContrastOutlinePx = 40f

    /**
     * Extra stroke width that thickenedVariant adds to every path, given for a 24-unit viewport
     * and rescaled there to the base icon's viewport.
     */
    private const val ThickenedVariantOutlineWidth = 0.5f

    /**
     * These four are each built by windowBadgeVariant from a base icon assigned earlier in init,
     * and all of them end up in a 24-unit viewport.
     */
    val openBibleWindow: ImageVector

    val openCommentaryWindow: ImageVector

    val openDictionaryWindow: ImageVector

    val openNoteWindow: ImageVector

    private const val WINDOW_BADGE_KNOCKOUT_CLIP_PATH = "M0,0H24V24H0Z M12.5,13V24H24V13Z"

    private const val WINDOW_BADGE_PATH = "M14,14.5H23V22.5H14Z M15.5,17V21H21.5V17Z"

    /**
     * Maps a base icon's name to its widened copy. It is filled once at the end of init and read
     * only by activeVariant.
     */
    private val activeVariantsByName: Map<String, ImageVector>

    /**
     * Every val above that has no initialiser must be assigned exactly once in this block, or the
     * object does not compile. Assignments that read other icons must come after those icons are
     * set.
     */
    init {
        // Icons without path data of their own take the Material icon of the same meaning.
        bible = Icons.Outlined.MenuBook
        originalBibleStar = Icons.Outlined.AutoStories
        menuAdaptiveLayout = Icons.Outlined.AutoAwesomeMosaic
        menuPortraitOrientation = Icons.Outlined.StayCurrentPortrait
        menuLandscapeOrientation = Icons.Outlined.StayCurrentLandscape
        backspace = Icons.Outlined.Backspace
        // Same Material object as backspace, so the two compare equal and share one name;
        // activeVariant and any other lookup by name cannot tell them apart.
        backspaceThin = Icons.Outlined.Backspace
        grid = Icons.Outlined.GridView
        formatListBulleted = Icons.Outlined.FormatListBulleted
        formatListNumbered = Icons.Outlined.FormatListNumbered
        playlistAddCheck = Icons.Outlined.PlaylistAddCheck
        tag = Icons.Outlined.Tag
        menuBookAbbreviations = Icons.Outlined.ShortText
        menuCloudLogin = Icons.Outlined.CloudSync
        menuDictionarySearch = Icons.Outlined.ManageSearch
        menuDictionaryArticleSearch = Icons.Outlined.Plagiarism
        menuCommentarySearch = Icons.Outlined.FindInPage
        menuNotesSearch = Icons.Outlined.Search
        menuExit = Icons.Outlined.ExitToApp
        materialHistory = Icons.Outlined.History
        menuTipOnLongTouch = Icons.Outlined.TouchApp
        menuHelp = Icons.Outlined.HelpOutline
        menuModules = Icons.Outlined.LibraryBooks
        menuImport = Icons.Outlined.FileDownload
        menuExport = Icons.Outlined.FileUpload
        menuReadingPlans = Icons.Outlined.EventNote
        menuRemarks = Icons.Outlined.RateReview
        menuScale = Icons.Outlined.FormatSize
        storageDot = Icons.Outlined.Storage
        menuSettings = Icons.Outlined.Settings
        menuSettingsAlert = Icons.Outlined.SettingsSuggest
        menuTroubleshoot = Icons.Outlined.BugReport
        info = Icons.Outlined.Info
        close = Icons.Outlined.Close
        clearField = Icons.Outlined.Cancel
        chevronRight = Icons.Outlined.ChevronRight
        chevronLeft = Icons.Outlined.ChevronLeft
        chevronRightBold = Icons.Outlined.KeyboardArrowRight
        chevronLeftBold = Icons.Outlined.KeyboardArrowLeft
        arrowBack = Icons.Outlined.ArrowBack
        originalArrowBackDot = Icons.Outlined.ArrowBackIosNew
        originalArrowForwardDot = Icons.Outlined.ArrowForwardIos
        // menuReadingPlans above holds the same EventNote object, so the two icons are
        // interchangeable.
        eventList = Icons.Outlined.EventNote
        sideNavigation = Icons.Outlined.ViewSidebar
        beenhere = Icons.Outlined.Beenhere
        findInPage = Icons.Outlined.FindInPage
        matchCase = Icons.Outlined.TextFields
        matchWord = Icons.Outlined.Abc
        firstPage = Icons.Outlined.FirstPage
        arrowLeftAlt = Icons.Outlined.West
        arrowRightAlt = Icons.Outlined.East
        arrowUpwardAlt = Icons.Outlined.North
        arrowDownwardAlt = Icons.Outlined.South
        southWest = Icons.Outlined.SouthWest
        regularExpression = Icons.Outlined.Code
        // bibleSearch, menuNotesSearch and search all hold Icons.Outlined.Search. Because search
        // is in the list at the end of init, activeVariant returns the widened Search for any of
        // the three.
        bibleSearch = Icons.Outlined.Search
        searchStrong = Icons.Outlined.ManageSearch
        bibleSearchCancel = Icons.Outlined.SearchOff
        annotations = Icons.Outlined.Label
        // chevronDown and expandMore hold the same object, as do chevronUp and expandLess. None of
        // them is in the active-variant list, so activeVariant returns them unchanged.
        chevronDown = Icons.Outlined.ExpandMore
        chevronUp = Icons.Outlined.ExpandLess
        memorize = Icons.Outlined.Psychology
        memorizeWordHiding = Icons.Outlined.VisibilityOff
        memorizeTextOrdering = Icons.Outlined.Sort
        memorizeFirstLetter = Icons.Outlined.TextFormat
        memorizeRecitation = Icons.Outlined.RecordVoiceOver
        tvOptionsEditChannels = Icons.Outlined.EditNote
        delete = Icons.Outlined.Delete
        add = Icons.Outlined.Add
        restore = Icons.Outlined.Restore
        profiles = Icons.Outlined.AccountCircle
        dragHandle = Icons.Outlined.DragHandle
        subheadings = Icons.Outlined.Toc
        dropdown = Icons.Outlined.ArrowDropDown
        randomVerse = Icons.Outlined.Casino
        cached = Icons.Outlined.Cached
        restart = Icons.Outlined.RestartAlt
        resetSettings = Icons.Outlined.SettingsBackupRestore
        remove = Icons.Outlined.Remove
        skipPrevious = Icons.Outlined.SkipPrevious
        originalArrowLeft = Icons.Outlined.ArrowLeft
        skipNext = Icons.Outlined.SkipNext
        originalArrowRight = Icons.Outlined.ArrowRight
        originalFastForward = Icons.Outlined.FastForward
        originalUnfoldMore = Icons.Outlined.UnfoldMore
        // nightModeDot takes a Material icon, while nightMode is drawn by hand further down. They
        // therefore carry different names, and only nightMode gets a widened copy.
        nightModeDot = Icons.Outlined.ModeNight
        moreVertical = Icons.Outlined.MoreVert
        stepOver = Icons.Outlined.Redo
        highlight = Icons.Outlined.BorderColor
        underline = Icons.Outlined.FormatUnderlined
        inkEraser = Icons.Outlined.AutoFixNormal
        comment = Icons.Outlined.Comment
        copy = Icons.Outlined.ContentCopy
        copyAll = Icons.Outlined.CopyAll
        // copyAllDot and fileCopyDot both hold FileCopy, just as stepOver and redo both hold Redo,
        // so each pair compares equal.
        copyAllDot = Icons.Outlined.FileCopy
        arrowOutward = Icons.Outlined.ArrowOutward
        share = Icons.Outlined.Share
        annotationAdd = Icons.Outlined.NewLabel
        adjust = Icons.Outlined.Adjust
        locationOnFilled = Icons.Outlined.Place
        barChart = Icons.Outlined.BarChart
        selectionMode = Icons.Outlined.Checklist
        shuffle = Icons.Outlined.Shuffle
        play = Icons.Outlined.PlayArrow
        laps = Icons.Outlined.Repeat
        stop = Icons.Outlined.Stop
        refresh = Icons.Outlined.Refresh
        errorAlert = Icons.Outlined.ErrorOutline
        dictionary = Icons.Outlined.Translate
        numbers = Icons.Outlined.Numbers
        palette = Icons.Outlined.Palette
        paletteDot = Icons.Outlined.ColorLens
        paletteCheck = Icons.Outlined.InvertColors
        fileCopyDot = Icons.Outlined.FileCopy
        shareDot = Icons.Outlined.IosShare
        tabUnselected = Icons.Outlined.Tab
        selectAll = Icons.Outlined.SelectAll
        // commentary is also the base for openCommentaryWindow below, and originalItem gets the
        // same Article object.
        commentary = Icons.Outlined.Article
        playDot = Icons.Outlined.PlayCircle
        shuffleAdd = Icons.Outlined.ShuffleOn
        // originalShuffle and shuffle hold the same Shuffle object, while shuffleAdd uses
        // ShuffleOn.
        originalShuffle = Icons.Outlined.Shuffle
        lexicon = Icons.Outlined.Language
        reorder = Icons.Outlined.Reorder
        expandMore = Icons.Outlined.ExpandMore
        expandLess = Icons.Outlined.ExpandLess
        home = Icons.Outlined.Home
        expandAll = Icons.Outlined.UnfoldMore
        collapseAll = Icons.Outlined.UnfoldLess
        widthFull = Icons.Outlined.WidthFull
        search = Icons.Outlined.Search
        download = Icons.Outlined.Download
        downloadDone = Icons.Outlined.DownloadDone
        inkHighlighterOff = Icons.Outlined.FormatColorReset
        exclamation = Icons.Outlined.PriorityHigh
        lockOpen = Icons.Outlined.LockOpen
        fileOpen = Icons.Outlined.FileOpen
        folder = Icons.Outlined.Folder
        createNewFolder = Icons.Outlined.CreateNewFolder
        arrowUpward = Icons.Outlined.ArrowUpward
        notes = Icons.Outlined.Notes
        html = Icons.Outlined.Html
        driveFileMove = Icons.Outlined.DriveFileMove
        undo = Icons.Outlined.Undo
        redo = Icons.Outlined.Redo
        history = Icons.Outlined.History
        timer = Icons.Outlined.Timer
        editLine = Icons.Outlined.EditNote
        sms = Icons.Outlined.Sms
        formatBold = Icons.Outlined.FormatBold
        formatItalic = Icons.Outlined.FormatItalic
        formatStrikethrough = Icons.Outlined.FormatStrikethrough
        superscript = Icons.Outlined.Superscript
        subscript = Icons.Outlined.Subscript
        formatClear = Icons.Outlined.FormatClear
        formatColorText = Icons.Outlined.FormatColorText
        formatAlignLeft = Icons.Outlined.FormatAlignLeft
        formatAlignCenter = Icons.Outlined.FormatAlignCenter
        formatAlignRight = Icons.Outlined.FormatAlignRight
        originalLocationOn = Icons.Outlined.LocationOn
        originalHearing = Icons.Outlined.Hearing
        originalEditAdd = Icons.Outlined.PostAdd
        imageSearchRoller = Icons.Outlined.ImageSearch
        originalInkEraser = Icons.Outlined.AutoFixNormal
        originalComment = Icons.Outlined.ChatBubbleOutline
        description = Icons.Outlined.Description
        originalSyncUp = Icons.Outlined.CloudUpload
        originalSyncDown = Icons.Outlined.CloudDownload
        originalStarDot = Icons.Outlined.StarOutline
        originalItem = Icons.Outlined.Article
        originalDns = Icons.Outlined.Dns
        originalReceipt = Icons.Outlined.Receipt
        // Drawn from LOCATION_ON_PATH in a 24-unit viewport and filled black. locationOnFilled and
        // originalLocationOn take Material icons instead, so the three carry different names.
        locationOn = ImageVector.Builder(
            name = "FenvoVanLocationOn",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).addPath(pathData = addPathNodes(LOCATION_ON_PATH), fill = SolidColor(Color.Black)).build()
        // MATERIAL_EDIT_PATH already runs from 120 to 840, so it needs no shift.
        edit = ImageVector.Builder(
            name = "FenvoVanEdit",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 960f,
            viewportHeight = 960f,
        ).addPath(pathData = addPathNodes(MATERIAL_EDIT_PATH), fill = SolidColor(Color.Black)).build()
        // The moon is added through addMirroredNightModeMoon, which opens and closes its own
        // group, so no group is left open when build runs.
        nightMode = ImageVector.Builder(
            name = "FenvoVanNightMode",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply { addMirroredNightModeMoon() }.build()
        // fullscreenExitHighContrast below puts the same path data in a group shifted down by 960,
        // which moves its negative y values into the viewport; the starting point 240,-120, for
        // example, lands at 240,840. The white copy is added first, so the black copy paints over
        // it and only the white stroke's outer half stays visible. clearGroup closes the shift
        // group before build.
        fullscreenExit = materialSymbolsIcon("FenvoVanFullscreenExit", FullscreenExitPathData)
        // A white outline under the black shape keeps the icon visible on any background.
        fullscreenExitHighContrast = ImageVector.Builder(
            name = "FenvoVanFullscreenExitHighContrast",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 960f,
            viewportHeight = 960f,
        ).addGroup(translationY = 960f)
            .addPath(
                pathData = addPathNodes(FullscreenExitPathData),
                fill = SolidColor(Color.White),
                stroke = SolidColor(Color.White),
                strokeLineWidth = FullscreenExitHighContrastOutlinePx,
                strokeLineJoin = StrokeJoin.Round,
            )
            .addPath(pathData = addPathNodes(FullscreenExitPathData), fill = SolidColor(Color.Black))
            .clearGroup()
            .build()
        // The palette icons come from Material above, so there is no path data of their own.
        palettePathData = emptyArray()
        // windowBadgeVariant reads bible, commentary, dictionary and notes, so these four lines
        // must stay below the assignments of those properties. Each call builds a new ImageVector
        // from the base icon's tree as it stands at that moment.
        openBibleWindow = windowBadgeVariant("FenvoVanOpenBibleWindow", bible)
        openCommentaryWindow = windowBadgeVariant("FenvoVanOpenCommentaryWindow", commentary)
        openDictionaryWindow = windowBadgeVariant("FenvoVanOpenDictionaryWindow", dictionary)
        openNoteWindow = windowBadgeVariant("FenvoVanOpenNoteWindow", notes)
        // Built last because it reads nightMode and nine Material icons assigned above.
        // thickenedVariant returns name-to-icon pairs, and toMap keeps the later pair if two bases
        // ever share a name.
        activeVariantsByName = listOf(home, history, menuSettings, bible, search, refresh, nightMode, folder, selectAll, notes)
            .map { thickenedVariant(it) }
            .toMap()
    }

    @JvmName("getFormatAlignLeftPlain")
    fun getFormatAlignLeft(): ImageVector = formatAlignLeft

    @JvmName("getFormatAlignCenterPlain")
    fun getFormatAlignCenter(): ImageVector = formatAlignCenter

    @JvmName("getFormatAlignRightPlain")
    fun getFormatAlignRight(): ImageVector = formatAlignRight

    @JvmName("getOriginalLocationOnPlain")
    fun getOriginalLocationOn(): ImageVector = originalLocationOn

    @JvmName("getOriginalHearingPlain")
    fun getOriginalHearing(): ImageVector = originalHearing

    @JvmName("getOriginalEditAddPlain")
    fun getOriginalEditAdd(): ImageVector = originalEditAdd

    @JvmName("getImageSearchRollerPlain")
    fun getImageSearchRoller(): ImageVector = imageSearchRoller

    @JvmName("getOriginalInkEraserPlain")
    fun getOriginalInkEraser(): ImageVector = originalInkEraser

    @JvmName("getOriginalCommentPlain")
    fun getOriginalComment(): ImageVector = originalComment

    @JvmName("getDescriptionPlain")
    fun getDescription(): ImageVector = description

    @JvmName("getOriginalSyncUpPlain")
    fun getOriginalSyncUp(): ImageVector = originalSyncUp

    @JvmName("getOriginalSyncDownPlain")
    fun getOriginalSyncDown(): ImageVector = originalSyncDown

    @JvmName("getOriginalStarDotPlain")
    fun getOriginalStarDot(): ImageVector = originalStarDot

    @JvmName("getOriginalItemPlain")
    fun getOriginalItem(): ImageVector = originalItem

    @JvmName("getOriginalDnsPlain")
    fun getOriginalDns(): ImageVector = originalDns

    @JvmName("getOriginalReceiptPlain")
    fun getOriginalReceipt(): ImageVector = originalReceipt

    /**
     * Builds a 24-unit icon in three layers: a filled black first path, then a second path stroked
     * at 1.5 units with round caps and joins, then each badge path in the given order. A badge
     * path is filled black when badgeFilled is true and otherwise stroked like the second path. An
     * empty badgePathData leaves only the first two layers.
     */
    private fun searchWithPageBadge(
        name: String,
        badgePathData: Array<String>,
        badgeFilled: Boolean
    ): ImageVector {
        val iconBuilder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        )
        // One brush object serves the second path and every stroked badge path, so all of those
        // outlines share one colour.
        val strokeColor = SolidColor(Color.Black)
        // In units of the 24-unit viewport, so it draws as 1.5 dp at the 24 dp default size.
        val badgeStrokeWidth = 1.5f
        iconBuilder.addPath(
            pathData = addPathNodes(
                "M14.0073,3.2549c-3.6,0 -6.5,2.9 -6.5,6.5c0,1.6 0.6,3.1 1.6,4.2l-0.3,0.3h-0.8l-5,5l1.5,1.5l5,-5v-0.8l0.3,-0.3c0.7,0.65 1.55,1.05 2.45,1.2l0.15,-2.0c-1.7,-0.45 -2.9,-1.9 -2.9,-3.7c0,-2.45 1.85,-4.4 4.3,-4.4c0.75,0 1.4,0.3 1.85,0.85C16.5,4.3 15.2,3.2549 14.0073,3.2549z"
            ),
            fill = SolidColor(Color.Black)
        )
        // A transparent fill with a black stroke draws only the outline. The stroke is centred on
        // the path, so 0.75 units fall on each side of it.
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
        // Paths are drawn in list order, so later badge paths paint over earlier ones and over
        // both layers above.
        badgePathData.forEach { data ->
            if (badgeFilled) {
                iconBuilder.addPath(
                    pathData = addPathNodes(data),
                    fill = SolidColor(Color.Black)
                )
            } else {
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
        return iconBuilder.build()
    }

    /**
     * Looks an icon up by ImageVector.name, not by object identity, so any icon whose name matches
     * a key gets the widened copy. An icon absent from the map comes back as the same object. A
     * widened copy is named with Active appended, which is not itself a key, so passing one in
     * returns it unchanged.
     */
    fun activeVariant(icon: ImageVector): ImageVector = activeVariantsByName[icon.name] ?: icon

    /**
     * Returns a pair of the same shape as thickenedVariant: the key is base.name and the new icon
     * is named base.name plus Active. The new icon is drawn from the given path string, not from
     * the base's tree, and keeps only the base's autoMirror.
     */
    private fun weight600Variant(base: ImageVector, pathData: String): Pair<String, ImageVector> =
        base.name to materialSymbolsIcon(
            name = "${base.name}Active",
            pathData = pathData,
            autoMirror = base.autoMirror,
        )

    /**
     * Copies the base tree node by node into a fresh builder with the same size, viewport and
     * autoMirror, giving every path a stroke so that its shape grows outward. The copy is named
     * base.name plus Active and is returned paired with base.name as the map key.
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
        val outlineWidth = base.viewportWidth / 24f * ThickenedVariantOutlineWidth
        // Recursive so nested groups keep their nesting. Each addGroup is matched by a clearGroup
        // after the group's children, which keeps the builder's group stack balanced; without it,
        // later siblings would land inside the wrong group.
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
                        // A fill-only path has no stroke, so it is stroked with its own fill brush
                        // and fill alpha. With the library's default width of zero, its new stroke
                        // is exactly outlineWidth wide. Such paths get round joins so that sharp
                        // corners stay rounded rather than forming miter spikes, while a path that
                        // already had a stroke keeps its own join.
                        val stroke = node.stroke != null
                        // outlineWidth is viewportWidth / 24 × 0.5: that gives 0.5 for a 24-unit
                        // viewport and 960 / 24 × 0.5 = 20 for a 960-unit one, so the added weight
                        // looks the same at either scale. Half of it (0.25 units at 24) lands
                        // outside the path's edge.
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
        // Walks from base.root, whose children become children of the new builder's root.
        addNodes(base.root)
        return base.name to builder.build()
    }

    /**
     * Redraws base inside a 24-unit icon under a clip, then adds a filled black badge path on top.
     * The nesting is a clip group, then a scale group that fits the base viewport into 24 units,
     * then the copied tree. Both groups are closed before the badge is added, so the badge is
     * neither clipped nor scaled.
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
        val knockoutClipPath = addPathNodes("M0,0H24V24H0Z M12.5,13V24H24V13Z")
        // Opened first, outside the scale group, so its clip path is read in the final 24-unit
        // coordinates rather than in the base icon's own units.
        builder.addGroup(
            clipPathData = knockoutClipPath,
        )
        // Fits any base viewport to 24 units, scaling about the origin since no pivot is given. A
        // 24-unit icon gets scale 1; a 960-unit one gets 24 / 960 = 0.025, so its point 960,960
        // lands at 24,24.
        builder.addGroup(
            scaleX = 24f / base.viewportWidth,
            scaleY = 24f / base.viewportHeight,
        )
        // The same recursive copy as in thickenedVariant, except that each path keeps its own
        // stroke settings unchanged.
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
        // Copies the base tree inside both open groups, so every base path is first scaled and
        // then clipped.
        addNodes(base.root)
        // The two clearGroup calls close the scale group and then the clip group, the reverse of
        // the order they were opened in. Dropping either call would leave the badge inside that
        // group.
        builder.clearGroup()
        builder.clearGroup()
        // Added at the top level after both groups close, so it is read in plain 24-unit
        // coordinates and drawn over the clipped base.
        val badgePath = addPathNodes("M14,14.5H23V22.5H14Z M15.5,17V21H21.5V17Z")
        builder.addPath(
            pathData = badgePath,
            fill = SolidColor(Color.Black),
        )
        return builder.build()
    }

    // Crescent moon, mirrored horizontally around the icon centre.
    private fun ImageVector.Builder.addMirroredNightModeMoon() {
        // A pivot at x 12 with scaleX -1 maps each x to 24 - x: the start point 12.1,22 lands at
        // 11.9,22 and the point 19,14.7 lands at 5,14.7. The y values stay as they are because
        // scaleY remains 1.
        addGroup(
            pivotX = 12f,
            pivotY = 12f,
            scaleX = -1f,
        )
        // PathBuilder records the move, curve and close commands directly, and .nodes hands them
        // to addPath without any path string to parse.
        val moonPath = PathBuilder().apply {
            moveTo(12.1f, 22f)
            curveTo(6.6f, 22f, 2.1f, 17.5f, 2.1f, 12f)
            curveTo(2.1f, 8.15f, 4.3f, 4.8f, 7.5f, 3.15f)
            curveTo(7.2f, 4.1f, 7.05f, 5.05f, 7.05f, 6f)
            curveTo(7.05f, 11.05f, 11.15f, 15.15f, 16.2f, 15.15f)
            curveTo(17.15f, 15.15f, 18.1f, 15f, 19f, 14.7f)
            curveTo(17.45f, 18.95f, 14.7f, 22f, 12.1f, 22f)
            // The last curve already ends at the start point 12.1,22, so close only marks the
            // subpath as closed.
            close()
        }.nodes
        // Added while the mirror group is open, so the moon is flipped; adding it after clearGroup
        // would draw it unmirrored.
        addPath(
            pathData = moonPath,
            fill = SolidColor(Color.Black),
        )
        // Closes the group this function opened, leaving the caller's builder back at the level it
        // was on before the call.
        clearGroup()
    }
}
