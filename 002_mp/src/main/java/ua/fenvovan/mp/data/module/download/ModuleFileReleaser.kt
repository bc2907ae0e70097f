package ua.fenvovan.mp.data.module.download

/**
 * Runs [block] while the module files at the given paths are released and returns whether they
 * were. [NONE] just runs [block] and reports success.
 */
internal fun interface ModuleFileReleaser {
    suspend fun withReleased(paths: List<String>, block: suspend () -> Unit): Boolean?

    companion object {
        // Nothing is released here; an exception from block propagates instead of a result.
        val NONE = ModuleFileReleaser { _, block ->
            block()
            true
        }
    }
}
