package org.pelmevex.app.kdbx

/**
 * Custom exception for KDBX-related errors.
 */
class KdbxException(message: String, cause: Throwable? = null) : Exception(message, cause)
