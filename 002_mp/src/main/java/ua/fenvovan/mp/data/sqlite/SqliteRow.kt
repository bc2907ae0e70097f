/*
 * Holds one result row as strings.
 */
package ua.fenvovan.mp.data.sqlite

data class SqliteRow(
    private val values: List<String>
) {
    fun stringAt(index: Int): String {
        return values.getOrNull(index).orEmpty()
    }

    /**
     * An out-of-range index or non-numeric text gives 0, so "12a" reads as 0.
     */
    fun intAt(index: Int): Int {
        return values.getOrNull(index)?.toIntOrNull() ?: 0
    }

    fun longAt(index: Int): Long {
        return values.getOrNull(index)?.toLongOrNull() ?: 0L
    }
}
