package ua.fenvovan.mp.domain.bookset

import kotlin.random.Random

/**
 * A user-defined, named set of Bible books. [id] is a random hex string; [bookNumbers] are
 * book numbers (not ordinals).
 */
data class CustomBookSet(
    val id: String,
    val name: String,
    val bookNumbers: List<Int>
) {
    companion object {
        private const val HEX = "0123456789abcdef"

        /**
         * Generates a fresh random set id: 16 lowercase hex characters.
         */
        fun newId(): String = buildString(16) {
            // Each character is drawn uniformly from 16 digits, giving 16^16 = 2^64 possible ids.
            repeat(16) { append(HEX[Random.nextInt(16)]) }
        }
    }
}
