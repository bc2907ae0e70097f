package ua.fenvovan.mp.feature.bible.rendering

/**
 * Only this file can assign it. It stays null until it is assigned here.
 */
internal var platformWordHyphenator: BibleWordHyphenator? = null
    private set

/** The hyphenator of this platform, or null when none is available. */
@JvmName("getPlatformWordHyphenatorPlain")
internal fun getPlatformWordHyphenator(): BibleWordHyphenator? = platformWordHyphenator
