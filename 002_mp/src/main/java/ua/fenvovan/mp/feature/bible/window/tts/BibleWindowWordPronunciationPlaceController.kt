package ua.fenvovan.mp.feature.bible.window.tts

/**
 * One fixed id shared by every pronunciation verse preview.
 */
private const val WordPronunciationVersePreviewUnitId = "pronunciation-verse-preview"
