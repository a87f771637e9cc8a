package org.pelmevex.app.kdbx

/**
 * Custom exception for KDBX-related errors.
 */
open class KdbxException(message: String, cause: Throwable? = null) : Exception(message, cause)
