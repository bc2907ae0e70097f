/*
 * Defines the closed set of targets the appearance-style preview can blink, and maps each target
 * to the targets that blink with it. AppearanceStylePreviewController.requestBlink stores that
 * mapped set as the current blink set. Most targets blink alone. Paired action, override/base and
 * window-control targets expand to their partners, and content typography also pulls in the study
 * highlight slots.
 */
package ua.fenvovan.mp.feature.style


/**
 * Number of StudyTextHighlight slots, indexes 0 through 4, added when StudyContentTypography
 * blinks. It does not bound the index a StudyTextHighlight may carry elsewhere.
 */
private const val StudyTextHighlightPreviewCount = 5

/**
 * Builds a new set on each call. Data objects and data classes compare by value, so a
 * StudyTextHighlight(2) created elsewhere matches the one added here.
 */
fun AppearanceStylePreviewTarget.blinkTargets(): Set<AppearanceStylePreviewTarget> =
    when (this) {
        // These single-member branches give the same result as the else branch and only make those
        // targets explicit.
        AppearanceStylePreviewTarget.InterfacePanelBackground ->
            setOf(AppearanceStylePreviewTarget.InterfacePanelBackground)
        AppearanceStylePreviewTarget.InterfaceBalloonBackground ->
            setOf(AppearanceStylePreviewTarget.InterfaceBalloonBackground)
        // Either half of the primary action pair expands to both halves. The destructive pair
        // below follows the same rule.
        AppearanceStylePreviewTarget.InterfacePrimaryActionBackground,
        AppearanceStylePreviewTarget.InterfacePrimaryActionForeground ->
            setOf(
                AppearanceStylePreviewTarget.InterfacePrimaryActionBackground,
                AppearanceStylePreviewTarget.InterfacePrimaryActionForeground,
            )
        AppearanceStylePreviewTarget.InterfaceDestructiveActionBackground,
        AppearanceStylePreviewTarget.InterfaceDestructiveActionForeground ->
            setOf(
                AppearanceStylePreviewTarget.InterfaceDestructiveActionBackground,
                AppearanceStylePreviewTarget.InterfaceDestructiveActionForeground,
            )
        AppearanceStylePreviewTarget.InterfaceSelectionBackground ->
            setOf(AppearanceStylePreviewTarget.InterfaceSelectionBackground)
        AppearanceStylePreviewTarget.InterfaceSelectionForeground ->
            setOf(AppearanceStylePreviewTarget.InterfaceSelectionForeground)
        AppearanceStylePreviewTarget.InterfaceSeparator ->
            setOf(AppearanceStylePreviewTarget.InterfaceSeparator)
        // WindowControlColors never appears in its own result, because both targets blink only the
        // strip.
        AppearanceStylePreviewTarget.WindowControlColors,
        AppearanceStylePreviewTarget.WindowControlStrip ->
            setOf(AppearanceStylePreviewTarget.WindowControlStrip)
        // Override and base backgrounds pull each other in from either side. setOf keeps insertion
        // order, so the override comes first when the set is iterated.
        AppearanceStylePreviewTarget.BibleBackground,
        AppearanceStylePreviewTarget.BibleBackgroundOverride ->
            setOf(
                AppearanceStylePreviewTarget.BibleBackgroundOverride,
                AppearanceStylePreviewTarget.BibleBackground,
            )
        AppearanceStylePreviewTarget.StudyBackground,
        AppearanceStylePreviewTarget.StudyBackgroundOverride ->
            setOf(
                AppearanceStylePreviewTarget.StudyBackgroundOverride,
                AppearanceStylePreviewTarget.StudyBackground,
            )
        // Unlike the background pairs, this link is one-way. The override pulls in
        // StudyForeground, but StudyForeground does not pull in the override.
        AppearanceStylePreviewTarget.StudyForegroundOverride ->
            setOf(
                AppearanceStylePreviewTarget.StudyForegroundOverride,
                AppearanceStylePreviewTarget.StudyForeground,
            )
        // Adds StudyContentTypography but not the highlight slots. Only a direct
        // StudyContentTypography request includes those.
        AppearanceStylePreviewTarget.StudyForeground ->
            setOf(
                AppearanceStylePreviewTarget.StudyForeground,
                AppearanceStylePreviewTarget.StudyContentTypography,
            )
        AppearanceStylePreviewTarget.StudyBodyText ->
            setOf(AppearanceStylePreviewTarget.StudyBodyText)
        // Produces seven targets: itself, StudyForeground, and StudyTextHighlight(0) through (4).
        AppearanceStylePreviewTarget.StudyContentTypography ->
            buildSet {
                add(AppearanceStylePreviewTarget.StudyContentTypography)
                add(AppearanceStylePreviewTarget.StudyForeground)
                // slotIndex runs from 0 to StudyTextHighlightPreviewCount minus one, so changing
                // the constant changes how many slots blink.
                repeat(StudyTextHighlightPreviewCount) { slotIndex ->
                    add(AppearanceStylePreviewTarget.StudyTextHighlight(slotIndex))
                }
            }
        // Any other target previews only itself.
        else -> setOf(this)
    }

/**
 * The type is sealed, but blinkTargets uses an else branch, so a newly added target blinks only
 * itself until it gets its own branch.
 */
sealed interface AppearanceStylePreviewTarget {
    data object InterfaceBackground : AppearanceStylePreviewTarget
    data object InterfacePanelBackground : AppearanceStylePreviewTarget
    data object InterfaceBalloonBackground : AppearanceStylePreviewTarget
    data object InterfaceForeground : AppearanceStylePreviewTarget
    data object InterfaceAncillaryText : AppearanceStylePreviewTarget
    data object InterfaceSeparator : AppearanceStylePreviewTarget

    data object InterfaceHyperlink : AppearanceStylePreviewTarget
    data object InterfacePrimaryActionBackground : AppearanceStylePreviewTarget
    data object InterfacePrimaryActionForeground : AppearanceStylePreviewTarget
    data object InterfaceSecondaryActionForeground : AppearanceStylePreviewTarget
    data object InterfaceDestructiveActionBackground : AppearanceStylePreviewTarget
    data object InterfaceDestructiveActionForeground : AppearanceStylePreviewTarget
    data object InterfaceSelectionForeground : AppearanceStylePreviewTarget
    data object InterfaceSelectionBackground : AppearanceStylePreviewTarget

    data object WindowControlColors : AppearanceStylePreviewTarget
    data object WindowControlStrip : AppearanceStylePreviewTarget
    data object PanelElevation : AppearanceStylePreviewTarget
    /** Any dimension stepper value. */
    data object DIMEN : AppearanceStylePreviewTarget

    data object BibleBackgroundOverride : AppearanceStylePreviewTarget
    data object BibleBackground : AppearanceStylePreviewTarget
    data object VerseText : AppearanceStylePreviewTarget
    data object LineSpacing : AppearanceStylePreviewTarget
    data object SpaceBeforeVerse : AppearanceStylePreviewTarget
    data object SpaceBeforeParagraph : AppearanceStylePreviewTarget
    data object FirstLineIndent : AppearanceStylePreviewTarget
    data object HorizontalIndent : AppearanceStylePreviewTarget

    data object VerseNumber : AppearanceStylePreviewTarget
    data object BookTitle : AppearanceStylePreviewTarget
    data object SpaceBeforeBookTitle : AppearanceStylePreviewTarget
    data object ChapterTitle : AppearanceStylePreviewTarget
    data object SpaceBeforeChapterTitle : AppearanceStylePreviewTarget
    data object Subheading : AppearanceStylePreviewTarget
    data object SpaceBeforeSubheading : AppearanceStylePreviewTarget
    data object WordsOfJesus : AppearanceStylePreviewTarget
    data object InsertedWord : AppearanceStylePreviewTarget
    data object InsertedWordsOfJesus : AppearanceStylePreviewTarget
    data object Emphasis : AppearanceStylePreviewTarget
    data object EmphasizedWordsOfJesus : AppearanceStylePreviewTarget
    data object Note : AppearanceStylePreviewTarget
    data object CrossReference : AppearanceStylePreviewTarget
    data object AnnotationCategory : AppearanceStylePreviewTarget
    data object AnnotationComment : AppearanceStylePreviewTarget
    data object AnnotationCommentLink : AppearanceStylePreviewTarget
    data object RemarkMarker : AppearanceStylePreviewTarget
    data object FootnoteAndCommentaryLink : AppearanceStylePreviewTarget
    data object StrongNumber : AppearanceStylePreviewTarget
    data object SelectedText : AppearanceStylePreviewTarget
    data object ActivatedHyperlink : AppearanceStylePreviewTarget
    /**
     * The row target and the indexed entries are separate values. Both fall to the else branch, so
     * blinking the row never expands to its entries.
     */
    data object AnnotationHighlightRow : AppearanceStylePreviewTarget
    /**
     * Any Int is accepted as index. Different indexes give unequal targets, so each entry blinks
     * on its own.
     */
    data class AnnotationHighlight(val index: Int) : AppearanceStylePreviewTarget
    data object AnnotationMarker : AppearanceStylePreviewTarget
    data object ReadingPlanItemBar : AppearanceStylePreviewTarget
    data object UnderlineColorRow : AppearanceStylePreviewTarget
    /**
     * Same row-versus-entry split as the annotation highlights: the row and each indexed colour
     * blink only themselves.
     */
    data class UnderlineColor(val index: Int) : AppearanceStylePreviewTarget
    data object StudyBackgroundOverride : AppearanceStylePreviewTarget
    data object StudyBackground : AppearanceStylePreviewTarget
    data object StudyForegroundOverride : AppearanceStylePreviewTarget
    data object StudyForeground : AppearanceStylePreviewTarget
    data object StudyContentTypography : AppearanceStylePreviewTarget
    data object StudyBodyText : AppearanceStylePreviewTarget
    /**
     * The only indexed target that another target expands to. StudyContentTypography adds indexes
     * 0 through 4.
     */
    data class StudyTextHighlight(val index: Int) : AppearanceStylePreviewTarget
}
