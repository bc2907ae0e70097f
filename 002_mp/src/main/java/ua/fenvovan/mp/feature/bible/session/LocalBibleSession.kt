/*
 * Supplies the BibleSession to composables; reading it with no provider throws
 * IllegalStateException.
 */
package ua.fenvovan.mp.feature.bible.session

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalBibleSession: ProvidableCompositionLocal<BibleSession> = compositionLocalOf<BibleSession> {
    error("BibleSession not provided")
}
