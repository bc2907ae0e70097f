package ua.fenvovan.mp.feature.profile

/** The profiles screen's phases: the list, a name field (create, rename or copy), or picking a snapshot. */
enum class ProfilesPhase { LIST, NAME_CREATE, NAME_RENAME, NAME_COPY, PICK_SNAPSHOT }
