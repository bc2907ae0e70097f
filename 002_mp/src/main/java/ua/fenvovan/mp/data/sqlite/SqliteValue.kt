package ua.fenvovan.mp.data.sqlite

/**
 * A typed bind value; plain Kotlin values (String, Int, Long, null) may be bound as well.
 */
sealed interface SqliteValue {
    data class Integer(val value: Long) : SqliteValue

    data class Text(val value: String) : SqliteValue
}
