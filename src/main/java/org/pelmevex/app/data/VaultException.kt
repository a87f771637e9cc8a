package org.pelmevex.app.data

/** Exception thrown by the data layer, carrying a [VaultError]. */
class VaultException(val error: VaultError, message: String, cause: Throwable? = null) :
    Exception(message, cause)
