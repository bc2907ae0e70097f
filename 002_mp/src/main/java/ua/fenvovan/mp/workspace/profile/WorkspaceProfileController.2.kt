// The member version of onWidgetDeepLink, kept out of the build: it reads Payload fields
// (profileId, moduleId, reference) that WidgetDeepLink.Payload does not have, and it shadowed the
// extension in WorkspaceProfileControllerWidgetDeepLink.kt, which fits the Payload. The lines stay
// in a comment, so this file declares no second WorkspaceProfileController.
package ua.fenvovan.mp.workspace.profile

/*
class WorkspaceProfileController {
    fun onWidgetDeepLink(payload: WidgetDeepLink.Payload) {
        scope.launch {
            // The profile list is read on the IO dispatcher. An unknown profileId is logged and
            // the link is dropped without switching.
            val profiles = withContext(dispatcherProvider.io) {
                profileRepository.listProfiles()
            }
            val target = profiles.firstOrNull { it.id == payload.profileId }
            if (target == null) {
                logger.log("Widget deep-link: profile '${payload.profileId}' not found")
                return@launch
            }
            // switchActiveProfile suspends until the switch is done, so navigation is requested
            // only after the target profile is applied. If it is already active, navigation still
            // runs without a switch.
            switchActiveProfile(target.path, skipIfActive = true)
            bibleWindows.requestWidgetDeepLinkNavigation(payload.profileId, payload.moduleId, payload.reference)
        }
    }
}
*/
