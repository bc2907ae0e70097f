package ua.fenvovan.mp.data.sync.googledrive

import java.security.MessageDigest
import java.security.SecureRandom

/** [count] bytes from the platform's secure random source. */
internal fun secureRandomBytes(count: Int): ByteArray =
    ByteArray(count).also { SecureRandom().nextBytes(it) }

internal object Sha256 {
    fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
