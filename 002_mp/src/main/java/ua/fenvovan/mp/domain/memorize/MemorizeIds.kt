/*
 * Generates random identifiers as 16 lowercase hex characters from eight random bytes.
 */
package ua.fenvovan.mp.domain.memorize

import kotlin.random.Random

object MemorizeIds {
    fun newId(random: Random = Random.Default): String =
        random
            .nextBytes(8)
            .joinToString("") { it.toInt().and(0xFF).toString(16).padStart(2, '0') }
}
