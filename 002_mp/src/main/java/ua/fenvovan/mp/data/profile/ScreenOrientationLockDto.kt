/*
 * Converts the orientation-lock choice between its domain enum and this serializable mirror,
 * one-to-one by constant.
 */
package ua.fenvovan.mp.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import ua.fenvovan.mp.domain.profile.ScreenOrientationLock

/** Serial form of an orientation-lock choice. */
@Serializable
enum class ScreenOrientationLockDto {
    /**
     * Serial names, not constant names, are what gets encoded and decoded.
     */
    @SerialName("system") SYSTEM,
    @SerialName("portrait") PORTRAIT,
    @SerialName("landscape") LANDSCAPE;

    /**
     * Exhaustive when with no else, so a new constant on either side fails compilation until
     * mapped.
     */
    fun toDomain() = when (this) {
        SYSTEM -> ScreenOrientationLock.SYSTEM
        PORTRAIT -> ScreenOrientationLock.PORTRAIT
        LANDSCAPE -> ScreenOrientationLock.LANDSCAPE
    }

    companion object {
        fun from(domain: ScreenOrientationLock) = when (domain) {
            ScreenOrientationLock.SYSTEM -> SYSTEM
            ScreenOrientationLock.PORTRAIT -> PORTRAIT
            ScreenOrientationLock.LANDSCAPE -> LANDSCAPE
        }
    }
}
