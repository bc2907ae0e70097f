package ua.fenvovan.mp.feature.style

/**
 * Highlight slots flashed with content typography; 5 gives slot indices 0 through 4.
 */
private const val StudyTextHighlightPreviewCount = 5

/**
 * Maps a chosen target to every preview element that should blink with it.
 */
fun AppearanceStylePreviewTarget.blinkTargets(): Set<AppearanceStylePreviewTarget> =
    when (this) {
        AppearanceStylePreviewTarget.InterfacePanelBackground ->
            setOf(AppearanceStylePreviewTarget.InterfacePanelBackground)
        AppearanceStylePreviewTarget.InterfaceBalloonBackground ->
            setOf(AppearanceStylePreviewTarget.InterfaceBalloonBackground)
        // Background and foreground of an action blink as one pair.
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
        // WindowControlColors has no blink of its own and highlights the strip instead.
        AppearanceStylePreviewTarget.WindowControlColors,
        AppearanceStylePreviewTarget.WindowControlStrip ->
            setOf(AppearanceStylePreviewTarget.WindowControlStrip)
        // Base and override backgrounds blink together whichever one is chosen.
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
        // Expansion is one level only: the override reaches the foreground but not the typography
        // that the foreground adds.
        AppearanceStylePreviewTarget.StudyForegroundOverride ->
            setOf(
                AppearanceStylePreviewTarget.StudyForegroundOverride,
                AppearanceStylePreviewTarget.StudyForeground,
            )
        AppearanceStylePreviewTarget.StudyForeground ->
            setOf(
                AppearanceStylePreviewTarget.StudyForeground,
                AppearanceStylePreviewTarget.StudyContentTypography,
            )
        AppearanceStylePreviewTarget.StudyBodyText ->
            setOf(AppearanceStylePreviewTarget.StudyBodyText)
        // Typography also flashes the foreground and every highlight slot, indices 0 through 4.
        AppearanceStylePreviewTarget.StudyContentTypography ->
            buildSet {
                add(AppearanceStylePreviewTarget.StudyContentTypography)
                add(AppearanceStylePreviewTarget.StudyForeground)
                repeat(StudyTextHighlightPreviewCount) { slotIndex ->
                    add(AppearanceStylePreviewTarget.StudyTextHighlight(slotIndex))
                }
            }
        // Any other target previews only itself.
        else -> setOf(this)
    }
