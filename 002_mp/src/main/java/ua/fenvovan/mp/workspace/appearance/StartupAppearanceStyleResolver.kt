/*
 * Works out which appearance style to show at launch and packages it with the device app state.
 * The resolver first takes the given device state or asks the repository to ensure one. It then
 * picks a style name from, in order, the caller's request, the cached name, the active profile's
 * preference and finally "Material 1". If resolving a name fails with a missing-style error, it
 * ensures the default and falls back to "Material 1". Each step's timing goes to the optional
 * logger, and the extension functions turn the result into the night-mode flag, background colour
 * and initial workspace UI state.
 */
package ua.fenvovan.mp.workspace.appearance

import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import kotlin.time.Clock
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.profile.DeviceAppState
import ua.fenvovan.mp.domain.profile.persistence.DeviceAppStateRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.domain.profile.persistence.SettingsLoadResult
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.domain.style.AppearanceStyleNames
import ua.fenvovan.mp.domain.style.AppearanceStyleRepository

/**
 * Night mode depends only on the device's appearance mode, not on the style.
 */
internal fun StartupAppearanceStyle.useNightMode(): Boolean =
    deviceAppState.appearanceMode == AppearanceMode.NIGHT

/**
 * Picks the day or night variant of the style's background colour and narrows it to an Int ARGB
 * value.
 */
internal fun StartupAppearanceStyle.backgroundArgb(): Int {
    val colors = style.interfaceAppearance.colors
    return colors.backgroundColor.resolveArgb(useNightMode()).toInt()
}

/**
 * The appearance mode is copied out of the device state, so both fields start in agreement.
 */
internal fun StartupAppearanceStyle.toInitialUiState(): WorkspaceViewModel.WorkspaceUiState =
    WorkspaceViewModel.WorkspaceUiState(
        activeAppearanceStyleName = styleName,
        activeAppearanceStyle = style,
        appearanceMode = deviceAppState.appearanceMode,
        deviceAppState = deviceAppState,
    )

/**
 * Without a profile repository the profile step is skipped; now supplies the timestamps passed to
 * repositories, while nowEpochMs only feeds log timings.
 */
class StartupAppearanceStyleResolver(
    private val deviceAppStateRepository: DeviceAppStateRepository,
    private val appearanceStyleRepository: AppearanceStyleRepository,
    private val profileRepository: ProfileRepository? = null,
    private val cachedStyleName: String? = null,
    private val now: () -> String,
    private val logger: Logger? = null,
    private val nowEpochMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    suspend fun resolve(
        deviceAppState: DeviceAppState? = null,
        requestedStyleName: String? = null,
    ): StartupAppearanceStyle {
        val resolveStartedAt = nowEpochMs()
        val state =
            if (deviceAppState != null) {
                logger?.log("Appearance style device app state skipped")
                deviceAppState
            } else {
                val startedAt = nowEpochMs()
                deviceAppStateRepository.ensureDeviceAppState(now()).also {
                    logger?.log("Appearance style device app state (${nowEpochMs() - startedAt}ms)")
                }
            }
        // Blank names count as absent at each step, so an empty request falls through to the
        // cache, then the profile, then the built-in default.
        val requestedStyle =
            AppearanceStyleNames.normalizeStyleName(
                requestedStyleName
                    ?.takeIf { it.isNotBlank() }
                    ?: cachedStyleName?.takeIf { it.isNotBlank() }?.also {
                        logger?.log("Appearance style name source=cache name=$it")
                    }
                    ?: loadProfileStyleName(state.activeProfilePath)
                    ?: "Material 1",
            )
        // These record how the default style was obtained for the summary log; the fallback
        // callback may overwrite them.
        var defaultMs = 0L
        var defaultSource = "skipped"
        // The comparison uses the normalized name, so only a name that normalizes to exactly
        // "Material 1" takes this branch.
        if (requestedStyle == "Material 1") {
            val defaultStartedAt = nowEpochMs()
            appearanceStyleRepository.ensureDefaultStyle(now())
            defaultMs = nowEpochMs() - defaultStartedAt
            defaultSource = "material1"
        } else if (appearanceStyleRepository.hasStyleFile(requestedStyle)) {
            logger?.log("Appearance style default skipped name=$requestedStyle reason=style_file")
        } else {
            logger?.log("Appearance style default skipped name=$requestedStyle reason=no_style_file")
        }
        val styleStartedAt = nowEpochMs()
        val resolved =
            resolveRequestedStyle(requestedStyle) { elapsedMs ->
                defaultMs = elapsedMs
                defaultSource = "fallback"
            }
        logger?.log(
            "Appearance style resolve name=${resolved.styleName} default=${defaultMs}ms defaultSource=$defaultSource style=${nowEpochMs() - styleStartedAt}ms (${nowEpochMs() - resolveStartedAt}ms)",
        )
        return StartupAppearanceStyle(
            style = resolved.style,
            styleName = resolved.styleName,
            deviceAppState = state,
        )
    }

    // Returns null when there is no profile repository or the profile is missing or fails to load,
    // letting the caller use the default.
    private suspend fun loadProfileStyleName(profilePath: String): String? =
        profileRepository?.let { repository ->
            val startedAt = nowEpochMs()
            val styleName =
                when (val loaded = repository.loadProfile(profilePath)) {
                    is SettingsLoadResult.Loaded -> loaded.value.prefs.appearance.resolvedStyleName()
                    is SettingsLoadResult.NotFound -> null
                    is SettingsLoadResult.Failed -> null
                }
            logger?.log("Appearance style name source=profile path=$profilePath name=${styleName ?: "<none>"} (${nowEpochMs() - startedAt}ms)")
            styleName
        }

    private suspend fun resolveRequestedStyle(
        requestedStyleName: String,
        onFallbackDefault: (Long) -> Unit,
    ): ResolvedStyle =
        try {
            ResolvedStyle(
                style = appearanceStyleRepository.resolveStyle(requestedStyleName, now()),
                styleName = requestedStyleName,
            )
        } catch (error: IllegalStateException) {
            // Only the repository's not-found message triggers the fallback; any other
            // IllegalStateException propagates.
            if (!isMissingStyleError(error)) {
                throw error
            }
            val startedAt = nowEpochMs()
            // Ensured here too because the earlier branch only ran for a requested "Material 1".
            appearanceStyleRepository.ensureDefaultStyle(now())
            onFallbackDefault(nowEpochMs() - startedAt)
            logger?.log("Appearance style default fallback requested=$requestedStyleName using=Material 1")
            val fallbackStyleName = "Material 1"
            ResolvedStyle(
                style = appearanceStyleRepository.resolveStyle(fallbackStyleName, now()),
                styleName = fallbackStyleName,
            )
        }

    private data class ResolvedStyle(
        val style: AppearanceStyle,
        val styleName: String,
    )

    private companion object {
        /**
         * Matches a message such as Appearance style "Ocean" was not found.; a null message never
         * matches.
         */
        fun isMissingStyleError(error: IllegalStateException): Boolean {
            val message = error.message ?: return false
            return message.startsWith("Appearance style \"") && message.endsWith("\" was not found.")
        }
    }
}
