package ua.fenvovan.mp.domain.module.registry

/**
 * How the user may acquire hidden-registry modules. Drives the discreet list asterisk and download policy.
 */
enum class ModuleHiddenDownloadAccess {
    /** Hidden download stays disabled. */
    LOCKED,

    /** Hidden download is allowed. */
    UNLOCKED,
    ;

    fun allowsHiddenDownload(): Boolean = this == UNLOCKED

    /** Discreet list marker for hidden modules; `null` when locked. */
    val indicatorLetter: String?
        get() = when (this) {
            // No marker is shown while locked.
            LOCKED -> null
            UNLOCKED -> "*"
        }
}
