// Lines of WorkspaceStartupController.start() kept out of the build: they call members that no
// version of the controllers declares (uploadModulesIfPossible, loadAvailableProfiles,
// refreshAndroidWidgets (Android only), applyPendingCloudSyncConfigFromPrefs, refresh,
// reportStartupFailureOnIo). The lines stay in a comment, so this file declares nothing.
package ua.fenvovan.mp.workspace.startup

/*
            } catch (error: Throwable) {
                // ...
                // The failure is reported only when no appearance style has been applied yet.
                // Errors from the report itself are swallowed.
                if (stateFlow.value.activeAppearanceStyle == null) {
                    runCatching {
                        withContext(dispatcherProvider.io) {
                            reportStartupFailureOnIo()
                        }
                    }
                }
            }
                // Post-startup work runs in its own coroutine, so the startup job ends here.
                // Wrapped steps only log their failure and let the following ones run.
                scope.launch {
                    runCatching { appearance.uploadModulesIfPossible() }
                        .onFailure { error ->
                            logger.log("Module upload skipped: ${error.message ?: ""}")
                        }
                    profiles.loadAvailableProfiles()
                    runCatching { profiles.refreshAndroidWidgets() }
                        .onFailure { error ->
                            logger.log("Widget refresh on startup failed: ${error.message ?: ""}")
                        }
                    runCatching { cloudSync.applyPendingCloudSyncConfigFromPrefs() }
                        .onFailure { error ->
                            logger.log("Cloud sync config apply failed: ${error.message ?: ""}")
                        }
                    runCatching { cloudSync.refresh() }
                        .onFailure { error ->
                            logger.log("Cloud sync refresh failed: ${error.message ?: ""}")
                        }
                    runCatching { resolveStartupSplashIfNoBibleWindowShown() }
*/
