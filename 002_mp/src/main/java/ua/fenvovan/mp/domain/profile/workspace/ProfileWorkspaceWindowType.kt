package ua.fenvovan.mp.domain.profile.workspace

/**
 * The content a workspace window can host.
 */
enum class ProfileWorkspaceWindowType { BIBLE, COMMENTARY, DICTIONARY, DEVOTION, NOTES }
