package org.pelmevex.app.kdbx

/** The password or key file does not open the database (as opposed to a damaged file). */
class KdbxInvalidKeyException(message: String) : KdbxException(message)
