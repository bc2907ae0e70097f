package ua.fenvovan.mp.domain.module

object HtmlModuleDatabaseFileName {
    fun resolve(abbreviationOrFileNameBeginning: String, peerModuleFileName: String?): String {
        val token = abbreviationOrFileNameBeginning.trim()
        // A token containing a dot is taken as the whole base name.
        if (token.contains('.')) {
            return "$token.SQLite3"
        }
        // Reuse the peer module's file name ending (from its first dot) when it has one.
        val suffix =
            peerModuleFileName?.indexOf('.')?.takeIf { it > 0 }?.let { peerModuleFileName.substring(it) }
                ?: ".SQLite3"
        return "$token$suffix"
    }
}
