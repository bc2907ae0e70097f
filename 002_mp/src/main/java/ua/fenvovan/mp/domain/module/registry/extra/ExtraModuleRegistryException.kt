/*
 * Exception that carries a message and an optional underlying cause, both passed unchanged to the
 * standard Exception constructor.
 */
package ua.fenvovan.mp.domain.module.registry.extra

class ExtraModuleRegistryException(message: String, cause: Throwable? = null) : Exception(message, cause)
