package ua.fenvovan.mp.data.profile.persistence

import ua.fenvovan.mp.domain.profile.DeviceWorkspace

/**
 * Shorthand for DeviceWorkspaceDto.from, allowing workspace.toDto() at call sites.
 */
fun DeviceWorkspace.toDto(): DeviceWorkspaceDto = DeviceWorkspaceDto.from(this)
