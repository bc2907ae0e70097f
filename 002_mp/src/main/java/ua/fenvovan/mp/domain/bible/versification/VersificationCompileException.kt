/*
 * An IllegalArgumentException subtype that carries only a message string.
 */
package ua.fenvovan.mp.domain.bible.versification

class VersificationCompileException(
    message: String,
) : IllegalArgumentException(message)
