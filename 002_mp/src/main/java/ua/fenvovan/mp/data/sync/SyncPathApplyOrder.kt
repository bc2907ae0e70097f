package ua.fenvovan.mp.data.sync

import ua.fenvovan.mp.domain.profile.ProfilePaths

/**
 * Orders sync paths for applying: non-profile files first, then user-profile
 * files, with the active profile last; paths of equal rank are sorted by name.
 */
object SyncPathApplyOrder {
    fun sorted(paths: Collection<String>, activeProfilePath: String?): List<String> =
        paths.sortedWith(comparator(activeProfilePath))

    fun comparator(activeProfilePath: String?): Comparator<String> {
        // Normalized like each candidate path so leading slashes or spaces cannot prevent a match;
        // a blank value means no profile is ranked last.
        val active = activeProfilePath
            ?.trim()
            ?.trimStart('/')
            ?.takeIf { it.isNotEmpty() }
        return Comparator { left, right ->
            val leftRank = applyRank(left, active)
            val rightRank = applyRank(right, active)
            val byRank = leftRank.compareTo(rightRank)
            if (byRank != 0) return@Comparator byRank
            // Equal ranks fall back to case-sensitive string order, keeping the result
            // deterministic.
            left.compareTo(right)
        }
    }

    private fun applyRank(path: String, activeProfilePath: String?): Int {
        val normalized = path.trim().trimStart('/')
        if (!ProfilePaths.isUserProfileFile(normalized)) return 0
        if (activeProfilePath != null && normalized == activeProfilePath) return 2
        return 1
    }
}
