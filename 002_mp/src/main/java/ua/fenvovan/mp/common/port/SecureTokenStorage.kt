package ua.fenvovan.mp.common.port

/**
 * Platform storage for secrets such as cloud tokens.
 */
interface SecureTokenStorage {
    suspend fun read(key: String): String?

    suspend fun write(key: String, value: String)

    suspend fun delete(key: String)

    suspend fun clear()
}
