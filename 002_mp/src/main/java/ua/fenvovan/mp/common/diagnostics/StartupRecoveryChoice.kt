package ua.fenvovan.mp.common.diagnostics

/** What the user chose on the startup-recovery overlay. */
enum class StartupRecoveryChoice {
    /**
     * Declaration order fixes the ordinals, so reordering changes any ordinal-based value.
     */
    CLEAR_CACHE,
    RESET_WINDOWS,
    RESET,
    CANCEL,
}
