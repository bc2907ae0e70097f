/*
 * Carries commands from the book abbreviations feature to its UI: a changed list of active set
 * names, a request to share a set's bytes as a named file, or a plain dismiss signal. ShareSet
 * writes its own equality, because a ByteArray field would otherwise compare by reference.
 */
package ua.fenvovan.mp.feature.bookabbreviation

sealed interface BookAbbreviationsUiCommand {
    data class ActiveSetNamesChanged(val names: List<String>) : BookAbbreviationsUiCommand

    /**
     * Asks the UI to share the given set's bytes as a file named [fileName].
     */
    data class ShareSet(
        val setName: String,
        val fileName: String,
        val bytes: ByteArray,
    ) : BookAbbreviationsUiCommand {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as ShareSet
            return setName == other.setName &&
                fileName == other.fileName &&
                bytes.contentEquals(other.bytes)
        }

        /**
         * Hashes the same three fields that equals compares, with contentHashCode for the bytes,
         * so commands that are equal also hash alike.
         */
        override fun hashCode(): Int {
            var result = setName.hashCode()
            result = 31 * result + fileName.hashCode()
            result = 31 * result + bytes.contentHashCode()
            return result
        }
    }
    data object Dismiss : BookAbbreviationsUiCommand
}
