package ua.fenvovan.mp.domain.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The key-value storage behind the preferences sends no change notices, so this emits the
 * preferences once, as they stand.
 */
fun TtsDeviceVoicePreferences.observePreferences(): Flow<TtsDeviceVoicePreferences> = flowOf(this)
