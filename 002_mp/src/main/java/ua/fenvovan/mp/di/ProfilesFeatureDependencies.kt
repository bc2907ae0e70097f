/*
 * Groups the profile and device workspace repositories, the settings recovery coordinator, the
 * file picker and text sharing ports, a dispatcher provider and a clock, together with a factory
 * for ProfilesViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.FilePicker
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.profile.ProfileSettingsRecoveryCoordinator
import ua.fenvovan.mp.domain.profile.persistence.DeviceWorkspaceRepository
import ua.fenvovan.mp.domain.profile.persistence.ProfileRepository
import ua.fenvovan.mp.feature.profile.ProfilesViewModel

/**
 * The now property returns the current time as a String in whatever format its supplier chooses;
 * the data class equality also compares both lambdas by identity.
 */
data class ProfilesFeatureDependencies(
    val profileRepository: ProfileRepository,
    val deviceWorkspaceRepository: DeviceWorkspaceRepository,
    val profileSettingsRecoveryCoordinator: ProfileSettingsRecoveryCoordinator,
    val filePicker: FilePicker,
    val textShare: TextShare,
    val dispatcherProvider: DispatcherProvider,
    val now: () -> String,
    val viewModel: () -> ProfilesViewModel,
)
