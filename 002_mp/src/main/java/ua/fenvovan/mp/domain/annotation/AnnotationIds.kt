package ua.fenvovan.mp.domain.annotation

import kotlin.random.Random

/** Generates opaque `ids` for annotation rows (16 lowercase hex digits). */
object AnnotationIds {

  fun newId(random: Random = Random.Default): String {
    val bytes = random.nextBytes(8)
    // Masking with 0xff makes negative bytes positive, and padding keeps each byte at two digits,
    // so 0x0a gives "0a".
    return bytes.joinToString(separator = "") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }
  }
}
