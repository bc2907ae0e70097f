/*
 * Supplies the Bible window feature with view models looked up by window id.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.SpeechSynthesizer
import ua.fenvovan.mp.common.port.UnavailableSpeechSynthesizer
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel

/**
 * Release and retain default to empty lambdas, so they do nothing unless supplied, and speech
 * falls back to UnavailableSpeechSynthesizer.
 */
data class BibleWindowFeatureDependencies(
    val viewModelForWindow: (windowId: String) -> BibleWindowViewModel,
    val releaseViewModel: (windowId: String) -> Unit = {},
    val retainViewModels: (Set<String>) -> Unit = {},
    val speechSynthesizer: SpeechSynthesizer = UnavailableSpeechSynthesizer,
)
